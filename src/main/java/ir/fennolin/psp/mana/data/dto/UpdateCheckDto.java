package ir.fennolin.psp.mana.data.dto;

/**
 * Answer to the version check: whether an update exists, whether it is forced, where to get it
 * (url) and the latest version name.
 */
public class UpdateCheckDto {

    private boolean update;

    private boolean force;

    private String url;

    private String latest;

    public boolean isUpdate() {
        return update;
    }

    public boolean isForce() {
        return force;
    }

    public String getUrl() {
        return url;
    }

    public String getLatest() {
        return latest;
    }
}
