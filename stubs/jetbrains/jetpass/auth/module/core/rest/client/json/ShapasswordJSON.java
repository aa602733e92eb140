// Stand-in for the Hub client library's password given as a hash.
package jetbrains.jetpass.auth.module.core.rest.client.json;

public class ShapasswordJSON {
    private String hashedValue;
    private String value;

    public String getHashedValue() { return hashedValue; }
    public void setHashedValue(String hashedValue) { this.hashedValue = hashedValue; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
