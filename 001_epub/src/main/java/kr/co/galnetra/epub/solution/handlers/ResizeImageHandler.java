/*
 * Shrinks each wide image in the project's OEBPS Images folder in place. execute lists the folder
 * and, inside a cancelable progress dialog on a worker thread, passes each file to
 * resizeImageIfNeeded. That method skips non-files, names containing cover, and extensions other
 * than jpg, jpeg, png and gif. Images at most 950 pixels wide are kept, and wider ones are redrawn
 * at width 950 with the height scaled. JPEGs are written through saveJpegWithQuality at quality
 * 0.85 and other formats through ImageIO.write, over the original file.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ResizeImageHandler {
	
	@Execute
	public void execute(Shell shell, IEclipseContext parentContext) {
		System.out.println("EPub ResizeImageHandler");
		String oebpsImagesFolder = EpubBuildUtil.getProjectOEBPSSubFolder("Images");
		File imagesFolder = new File(oebpsImagesFolder);
		File[] imageFiles = imagesFolder.listFiles();
		StringBuilder listItems = new StringBuilder();

		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell); 
		try {
			progressDialog.run(true, true, monitor -> {
				monitor.beginTask("이미지 리사이즈 중...", imageFiles.length);

				for (File file : imageFiles) {
					// Cancelling stops before the next file; files already rewritten stay
					// rewritten, and the completion message still appears afterwards.
					if (monitor.isCanceled())
						break;

					monitor.subTask(file.getName());
					
					try {
						// 실제 리사이즈 작업 호출
						StringBuilder item = resizeImageIfNeeded(file);
						listItems.append(item);
						
					} catch (Exception e) {
						e.printStackTrace();
						// This code runs on the worker thread, so the error dialog is posted to
						// the UI thread with asyncExec, and the loop goes on with the next file.
						Display.getDefault().asyncExec(() -> MessageDialog.openError(shell, "처리 실패",
								file.getName() + " 처리 중 오류 발생:\n" + e.getMessage()));
					}

					monitor.worked(1);
				}

				monitor.done();
			});

			MessageDialog.openInformation(shell, "완료", "이미지 리사이즈 완료!");
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "오류", "처리 중 오류가 발생했습니다:\n" + e.getMessage());
		}
	}
	
	private static StringBuilder resizeImageIfNeeded(File file) {
		StringBuilder log = new StringBuilder();
		if (file == null || !file.isFile()) {
			return log.append("Skip: not a file\n");
		}

		// Lowercased once, so the cover test and the extension test both ignore case; for example
		// Cover.PNG is skipped as a cover.
		String name = file.getName().toLowerCase();

		// 커버 이미지 제외
		if (name.contains("cover")) {
			return log.append("Skip: cover image (").append(name).append(")\n");
		}

		// 이미지 확장자 필터
		String ext = getExtension(name);
		if (!(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif"))) {
			return log.append("Skip: not an image (").append(name).append(")\n");
		}

		BufferedImage original;
		try {
			original = ImageIO.read(file);
			// ImageIO.read returns null when no registered reader accepts the file.
			if (original == null) {
				return log.append("Skip: unreadable image (").append(name).append(")\n");
			}
		} catch (IOException e) {
			return log.append("Error reading ").append(name).append(": ").append(e.getMessage()).append("\n");
		}

		int width = original.getWidth();
		int height = original.getHeight();

		// 조건: 가로가 950px 이하이면 그대로 둠
		if (width <= 950) {
			return log.append("Keep: ").append(name).append(" (").append(width).append("x").append(height).append(")\n");
		}

		// 비율 유지(가로만 제한하고 세로는 비율로 계산)
		int newWidth = 950;
		// Width is capped and height scales by the same ratio: 1900x1200 becomes 950x600, since
		// 1200 * 950/1900 = 600.
		int newHeight = (int) Math.round(height * (950.0 / width));

		// 리사이즈 + (JPG 품질 적용 가능)
		int type = (ext.equals("png") || ext.equals("gif")) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage resized = new BufferedImage(newWidth, newHeight, type);

		Graphics2D g2d = resized.createGraphics();
		try {
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.drawImage(original, 0, 0, newWidth, newHeight, null);
		} finally {
			g2d.dispose();
		}

		// 저장
		try {
			if (ext.equals("jpg") || ext.equals("jpeg")) {
				saveJpegWithQuality(resized, file, 0.85f); // 품질 조정 가능 (0.0~1.0)
			} else {
				// Writes over the original file, using its extension as the format name.
				ImageIO.write(resized, ext, file);
			}
			log.append("Resized: ").append(name).append(" ").append(width).append("x").append(height).append(" -> ")
					.append(newWidth).append("x").append(newHeight).append("\n");
		} catch (IOException e) {
			log.append("Error writing ").append(name).append(": ").append(e.getMessage()).append("\n");
		}

		return log;
	}

	private static String getExtension(String name) {
		int idx = name.lastIndexOf('.');
		// Returns the text after the last dot, or an empty string when there is no dot or the name
		// ends with one; for example image. gives an empty string.
		return (idx >= 0 && idx < name.length() - 1) ? name.substring(idx + 1).toLowerCase() : "";
	}

	/**
	 * JPEG 품질 지정 저장 (quality: 0.0~1.0)
	 */
	public static void saveJpegWithQuality(BufferedImage image, File file, float quality) throws IOException {
		// Uses the first registered JPEG writer; compression quality is set only if that writer's
		// default parameters support compression.
		ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();

		if (jpgWriteParam.canWriteCompressed()) {
			jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpgWriteParam.setCompressionQuality(quality);
		}

		try (FileOutputStream fos = new FileOutputStream(file); ImageOutputStream ios = ImageIO.createImageOutputStream(fos)) {
			jpgWriter.setOutput(ios);
			jpgWriter.write(null, new IIOImage(image, null, null), jpgWriteParam);
		} finally {
			// The writer is disposed after both streams close, whether or not the write succeeded.
			jpgWriter.dispose();
		}
	}

}
