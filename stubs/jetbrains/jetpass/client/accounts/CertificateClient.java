// Stand-in for the Hub client library's trusted certificate client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.CertificateJSON;

public class CertificateClient extends ItemClient<CertificateJSON> {
    public CertificateClient(BaseAccountsClient client) { super(client, "certificates", CertificateJSON.class); }

    public BasePage<CertificateJSON> getCertificatePage(Filter filter, Partial<?> partial) { return page(new BasePage<>(), filter, partial); }
    public CertificateJSON getCertificate(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the name is taken. */
    public CertificateJSON createCertificate(CertificateJSON certificate, Partial<?> partial) { return create(certificate, partial); }
    public CertificateJSON updateCertificate(String id, CertificateJSON certificate) { return update(id, certificate); }
    public void deleteCertificate(String id) { delete(id); }
}
