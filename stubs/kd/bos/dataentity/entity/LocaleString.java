/* Stand-in for the platform's multi-language text (kd.bos.dataentity.entity.LocaleString): one text. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
