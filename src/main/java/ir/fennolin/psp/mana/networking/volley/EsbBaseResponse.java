/*
 * Serializable base holding three strings: a score description, a result code and metadata. All
 * are kept as raw text, so any numeric meaning of the result code or structure in the metadata is
 * left for callers to interpret.
 */
package ir.fennolin.psp.mana.networking.volley;

import java.io.Serializable;

public class EsbBaseResponse implements Serializable {
    private String scoreDescription;
    private String resultCode;
    private String metadata;

    public String getScoreDescription() {
        return scoreDescription;
    }

    public void setScoreDescription(String scoreDescription) {
        this.scoreDescription = scoreDescription;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
