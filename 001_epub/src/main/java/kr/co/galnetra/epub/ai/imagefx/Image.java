/*
 * Wraps one generated image. The constructor copies the fields of an `ImageArg` and rejects a
 * blank `encodedImage`. `save` Base64-decodes that data into a `.png` file under a folder. The
 * getters expose the metadata, but the encoded data has no getter and is read only by `save`.
 */
package kr.co.galnetra.epub.ai.imagefx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class Image {
    private final long seed;
    private final Constants.Model model;
    private final String prompt;
    private final Constants.AspectRatio aspectRatio;
    private final String mediaId;
    private final String encodedImage;

    private final String workflowId;
    private final String fingerprintId;

    /**
     * Create an Image instance from the given arguments.
     * Throws ImageError if the encoded image data is missing.
     */
    public Image(ImageArg args) {
        // The check runs before any field is set, so no `Image` exists without image data. A
        // `null` args argument fails here with `NullPointerException`.
        if (args.encodedImage == null || args.encodedImage.trim().isEmpty()) {
            throw new ImageError("Encoded image data is required");
        }

        this.seed = args.seed;
        this.prompt = args.prompt;
        // Some fields are renamed on copy: `modelNameType` to `model`, `mediaGenerationId` to
        // `mediaId`, and `fingerprintLogRecordId` to `fingerprintId`.
        this.model = args.modelNameType;
        this.aspectRatio = args.aspectRatio;
        this.workflowId = args.workflowId;
        this.encodedImage = args.encodedImage;
        this.mediaId = args.mediaGenerationId;
        this.fingerprintId = args.fingerprintLogRecordId;
    }

    /**
     * Save the image to the destination folder (creates dir if needed).
     * Returns the Path to the saved file.
     */
    public Path save(String destinationFolder) {
        // A `null` or blank folder means the current working directory.
        if (destinationFolder == null || destinationFolder.trim().isEmpty()) {
            destinationFolder = ".";
        }
        Path dstDir = Paths.get(destinationFolder);
        // The extension is always `.png` whatever the decoded bytes are. The name comes from
        // `System.nanoTime`, so repeated saves normally create new files.
        Path filename = dstDir.resolve("image-" + System.nanoTime() + ".png");

        try {
            if (Files.notExists(dstDir)) {
                System.out.println("[*] Creating destination dir: " + destinationFolder);
                Files.createDirectories(dstDir);
            }

            // Decoding happens before the write, so bad Base64 throws before any file is written,
            // though the folder may already exist.
            byte[] decoded = Base64.getDecoder().decode(this.encodedImage);
            Files.write(filename, decoded);
            return filename;
        } catch (IOException e) {
            // Both I/O and decoding failures leave as the unchecked `ImageError`, with only a
            // message.
            throw new ImageError("Failed to save image: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new ImageError("Invalid Base64 image data");
        }
    }

    // Getters
    public long getSeed() { return seed; }
    public Constants.Model getModel() { return model; }
    public String getPrompt() { return prompt; }
    public Constants.AspectRatio getAspectRatio() { return aspectRatio; }
    public String getMediaId() { return mediaId; }
    public String getWorkflowId() { return workflowId; }
    public String getFingerprintId() { return fingerprintId; }
}
