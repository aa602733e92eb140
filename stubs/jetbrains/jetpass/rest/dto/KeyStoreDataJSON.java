// Stand-in for the Hub client library's key store content DTO (base64 PKCS12 and its password).
package jetbrains.jetpass.rest.dto;

public class KeyStoreDataJSON {
    private String bytes;
    private String password;

    public String getBytes() { return bytes; }
    public void setBytes(String bytes) { this.bytes = bytes; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
