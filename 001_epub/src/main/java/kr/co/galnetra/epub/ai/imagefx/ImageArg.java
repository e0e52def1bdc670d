/*
 * Mutable holder whose public fields `Image` copies. Only `encodedImage` is checked; the others
 * may stay `null` or zero.
 */
package kr.co.galnetra.epub.ai.imagefx;

/**
 * Image builder argument holder
 */
public class ImageArg {
    public long seed;
    public String prompt;
    public Constants.Model modelNameType;
    public Constants.AspectRatio aspectRatio;
    public String workflowId;
    public String encodedImage;
    public String mediaGenerationId;
    public String fingerprintLogRecordId;
}
