/*
 * Unchecked exception for ImageFX failures that carries a message only, no cause.
 */
package kr.co.galnetra.epub.ai.imagefx;

/**
 * Image-related errors
 */
public class ImageError extends RuntimeException {
    public ImageError(String message) { super(message); }
}
