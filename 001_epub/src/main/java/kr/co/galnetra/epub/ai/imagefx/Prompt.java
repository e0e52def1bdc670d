/*
 * Immutable copy of one generation request, taken field by field from a PromptArg; later changes
 * to that PromptArg do not reach it.
 */
package kr.co.galnetra.epub.ai.imagefx;

/**
 * 이미지 생성 요청 한 건 (프롬프트와 옵션)
 */
public class Prompt {
    public final String prompt;
    public final Constants.Model generationModel;
    public final Constants.AspectRatio aspectRatio;
    public final int numberOfImages;
    /**
     * May be null; generateImage then leaves seed out of the request.
     */
    public final Long seed;

    public Prompt(PromptArg arg) {
        this.prompt = arg.prompt;
        this.generationModel = arg.generationModel;
        this.aspectRatio = arg.aspectRatio;
        this.numberOfImages = arg.numberOfImages;
        this.seed = arg.seed;
    }

    @Override
    public String toString() {
        return "Prompt{model=" + generationModel + ", ratio=" + aspectRatio + ", count=" + numberOfImages
                + ", seed=" + seed + ", prompt=" + prompt + "}";
    }
}
