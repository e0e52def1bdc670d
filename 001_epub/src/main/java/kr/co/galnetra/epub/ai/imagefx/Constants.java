/*
 * Holds the fixed values for ImageFX requests: an unmodifiable map of default HTTP headers, plus
 * enums for prompt styles, models, image types and aspect ratios. Each enum keeps a string value
 * that `getValue()` returns. `Account` copies `DEFAULT_HEADERS` into its session request and its
 * auth headers. `Image` stores a `Model` and an `AspectRatio`. `AspectRatio.fromValue` turns text
 * back into a constant.
 */
package kr.co.galnetra.epub.ai.imagefx;

import java.net.http.HttpRequest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants for ImageFX API
 */
public final class Constants {

    // Default headers
    public static final Map<String, String> DEFAULT_HEADERS;

    static {
        // The headers are built in a mutable `HashMap` first, so their iteration order when sent
        // is not fixed.
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://labs.google");
        headers.put("content-type", "application/json");
        headers.put("Referer", "https://labs.google/fx/tools/image-fx");
        // The wrapper makes `put` on `DEFAULT_HEADERS` throw `UnsupportedOperationException`.
        // `Account.getAuthHeaders` therefore copies it into a new `HashMap` before adding `Cookie`
        // and `Authorization`.
        DEFAULT_HEADERS = Collections.unmodifiableMap(headers);
    }

    // Prompt Style Enum
    public enum PromptStyle {
        /**
         * The value is prompt text, not an identifier. Some styles join their parts with embedded
         * `\r\n`, so the line breaks travel inside the string.
         */
        FLAT_VECTOR_ILLUSTRATION("flat vector illustration of cultural and historical landmarks, ancient statues and traditional architecture, inspired by East Asian art. clean geometric shapes, minimal shading, warm earthy color palette, balanced composition, \r\n" +
                "and clear outlines. detailed but stylized illustration, professional tourism poster style, high contrast, modern flat design, no text, no icon, no numbers, no chart, no watermark, plain white background."),
        HYBRID_KOREA_INK_WASH("hybrid Korean ink wash and pastel cinematic realism style, \r\n" +
                "subtle ink textures, delicate paper grain, \r\n" +
                "low-saturation blue-grey and warm beige palette, \r\n" +
                "soft moonlight reflecting on the water, \r\n" +
                "peaceful and introspective atmosphere, \r\n" +
                "no text, 16:9 composition, 4K, ethereal lighting, meditative tone. no text, no icon, no numbers, no chart"),
        MINIMAL_PASTEL_ILLUSTRATION("minimalist pastel color illustration, soft gradients and simple shapes, clean background, gentle lighting, modern design aesthetic, emphasizing calm and warmth, professional editorial illustration style, no text, no watermark, plain background."),
        CINEMATIC_REALISM("cinematic realism with dramatic lighting and depth of field, high contrast, detailed textures, volumetric atmosphere, soft bokeh background, emotional and story-driven composition, 4K resolution, no text, no chart, no watermark."),
        TRADITIONAL_INK_BRUSH("traditional East Asian ink brush painting style, expressive brush strokes, natural flow of ink, rice paper texture, black and grey gradients, serene and contemplative mood, no text, no icon, no watermark, clean white background."),
        SILVER_TOWN_BRUSH("A gentle, warm Korean-style illustration for an essay book cover. Use pastel tones, warm neutrals, and a clean, minimal composition. Artwork style: gentle Korean picture-book aesthetic, soft textures, emotional warmth, subtle details. No text. No typography.")
        ;

        /**
         * The string is set once per constant and read only through `getValue()`.
         */
        private final String value;

        PromptStyle(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Models enum
    public enum Model {
        /**
         * For models the value is identical to the constant name.
         */
        IMAGEN_3("IMAGEN_3"),
        IMAGEN_3_1("IMAGEN_3_1"),
        IMAGEN_3_5("IMAGEN_3_5");

        private final String value;

        Model(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Image types enum
    public enum ImageType {
        /**
         * Values are lowercase file extensions. `JPEG`, `JPG` and `JPE` are separate constants
         * even though they describe the same format.
         */
        JPEG("jpeg"),
        JPG("jpg"),
        JPE("jpe"),
        PNG("png"),
        GIF("gif"),
        WEBP("webp"),
        SVG("svg"),
        BMP("bmp"),
        TIFF("tiff"),
        APNG("apng"),
        AVIF("avif");

        private final String value;

        ImageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Aspect Ratios enum
    public enum AspectRatio {
        /**
         * Values carry the `IMAGE_ASPECT_RATIO_` prefix form, while the constant names are the
         * short form.
         */
        SQUARE("IMAGE_ASPECT_RATIO_SQUARE"),
        PORTRAIT("IMAGE_ASPECT_RATIO_PORTRAIT"),
        LANDSCAPE("IMAGE_ASPECT_RATIO_LANDSCAPE"),
        UNSPECIFIED("IMAGE_ASPECT_RATIO_UNSPECIFIED");

        private final String value;

        AspectRatio(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Accepts either form, ignoring case. For example, `"landscape"` matches `LANDSCAPE` by
         * name and `"image_aspect_ratio_square"` matches `SQUARE` by value. `null` matches neither
         * comparison, so it falls through to `LANDSCAPE` like any unknown text.
         */
        public static AspectRatio fromValue(String value) {
            for (AspectRatio r : values()) {
                if (r.getValue().equalsIgnoreCase(value) || r.name().equalsIgnoreCase(value)) {
                    return r;
                }
            }
            // default to LANDSCAPE if unknown
            return LANDSCAPE;
        }
    }

    private Constants() { /* no instances */ }

    /**
     * `HttpRequest.Builder.header` adds a value rather than replacing one, so applying the
     * defaults twice to one builder sends each header twice.
     */
    public static void applyDefaultHeaders(HttpRequest.Builder builder) {
        DEFAULT_HEADERS.forEach(builder::header);
    }
}
