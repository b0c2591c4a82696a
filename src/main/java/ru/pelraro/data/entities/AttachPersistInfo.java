package ru.pelraro.data.entities;

import java.io.Serializable;

/**
 * How a queued mail's attachment was scaled down: the factor and the scaled size in bytes; factor
 * 1 and size 0 for the attachment as it is.
 */
public class AttachPersistInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int scaleFactor = 1;
    private Long scaledSize = 0L;

    public int getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public Long getScaledSize() {
        return scaledSize;
    }

    public void setScaledSize(Long scaledSize) {
        this.scaledSize = scaledSize;
    }
}
