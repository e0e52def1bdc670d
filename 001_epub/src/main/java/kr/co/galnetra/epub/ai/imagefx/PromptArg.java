/*
 * Mutable holder, filled field by field and then copied by the Prompt constructor.
 */
package kr.co.galnetra.epub.ai.imagefx;

/**
 * Prompt builder argument holder
 */
public class PromptArg {
    public String prompt;
    public Constants.Model generationModel;
    public Constants.AspectRatio aspectRatio;
    public int numberOfImages;
    public Long seed;
}
