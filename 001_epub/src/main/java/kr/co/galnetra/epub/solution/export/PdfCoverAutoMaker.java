package kr.co.galnetra.epub.solution.export;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static helpers only; the private constructor blocks instances. Both crop paths return a new ARGB
 * image, and the final canvas is always opaque RGB.
 */
public final class PdfCoverAutoMaker {
	
	public enum FitMode {
		CONTAIN,
		COVER
	}
	
	private PdfCoverAutoMaker() {}
	
	//공개 진입점
	// 원본 이미지를 읽고 하단 배너 영역을 자른 뒤,
	// 목표 캔버스 크기에 맞춰 리사이즈하여 새 표지 이미지로 저장한다.
	 
	public static void generatePdfCover(File srcImage, File outImage, int targetWidth, int targetHeight, double bottomCropRatio, FitMode fitMode) throws IOException {
		// A null or missing source fails before decoding. ImageIO.read returns null when no
		// installed reader handles the file, and that case is reported as the second IOException.
		if (srcImage == null || !srcImage.exists()) {
			throw new IOException("원본 표지 이미지가 없습니다: " + srcImage);
		}
		
		BufferedImage src = ImageIO.read(srcImage);
		if (src == null) {
			throw new IOException("이미지를 읽을 수 없습니다: " + srcImage);
		}
		
		//1) 하단 배너 제거
		BufferedImage cropped = cropBottom(src, bottomCropRatio);
		
		//2) 목표 캔버스에 맞춰 출력
		BufferedImage out = resizeToCanvas(cropped, targetWidth, targetHeight, fitMode);
		
		//3) 저장
		if (outImage.getParentFile() != null) {
			outImage.getParentFile().mkdirs();
		}
		
		String format = getFormat(outImage.getName());
		ImageIO.write(out, format, outImage);
	}
	
	// 이미지 최하단에서 지정 비율만큼 영역을 제거한다.
	// bottomCropRatio는 0.0~0.8 범위를 권장한다.
	 
	public static BufferedImage cropBottom(BufferedImage src, double bottomCropRatio) {
		if (src == null) throw new IllegalArgumentException("src image is null");
		// A ratio of zero or less still returns a fresh copy, so callers always get an image
		// separate from src.
		if (bottomCropRatio <= 0.0) return deepCopy(src);
		// The accepted range is above 0 and below 0.8. Exactly 0.8 is rejected.
		if (bottomCropRatio >= 0.8) throw new IllegalArgumentException("bottomCropRatio 값이 너무 큽니다: " + bottomCropRatio);
		
		int w = src.getWidth();
		int h = src.getHeight();
		
		// Example: h=1000 and ratio 0.25 remove 250 rows, leaving newH 750. On tiny images
		// rounding can remove every row (h=1, ratio 0.6 rounds to 1), hence the check below.
		int cropPixels = (int) Math.round(h * bottomCropRatio);
		int newH = h - cropPixels;
		if (newH <= 0) {
			throw new IllegalArgumentException("크롭 후 높이가 0 이하입니다.");
		}
		
		BufferedImage out = new BufferedImage(w, newH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			applyQualityHints(g);
			// The source and destination rectangles are the same size, so the top newH rows are
			// copied pixel for pixel without scaling.
			g.drawImage(src, 0, 0, w, newH, 0, 0, w, newH, null);
		} finally {
			g.dispose();
		}
		
		return out;
	}
	
	// 이미지를 목표 캔버스에 맞춰 배치한다.
	// CONTAIN: 캔버스 안에 전체 이미지가 들어가도록 축소/확대
	// COVER: 캔버스를 꽉 채우도록 확대 후 중심 기준으로 중앙 출력(가장자리 잘릴 수 있음)
	 
	public static BufferedImage resizeToCanvas(BufferedImage src, int targetWidth, int targetHeight, FitMode fitMode) {
		if (src == null) throw new IllegalArgumentException("src image is null");
		if (targetWidth <= 0 || targetHeight <= 0) {
			throw new IllegalArgumentException("잘못된 목표 크기: " + targetWidth + "x" + targetHeight);
		}
		
		BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas.createGraphics();
		try {
			applyQualityHints(g);
			
			//여백이 생기는 CONTAIN 방식의 배경 색상
			g.setBackground(Color.WHITE);
			// Clearing first matters because the canvas is RGB. CONTAIN margins and any
			// transparent source pixels end up white.
			g.clearRect(0, 0, targetWidth, targetHeight);
			
			double sw = src.getWidth();
			double sh = src.getHeight();
			double tw = targetWidth;
			double th = targetHeight;
			
			double scaleX = tw / sw;
			double scaleY = th / sh;
			
			// 비율 유지 배치
			// CONTAIN: 유지 + 캔버스 안 (작은 쪽 scale)
			// COVER: 유지 + 캔버스 꽉 (큰 쪽 scale)
			 
			double scale = (fitMode == FitMode.COVER) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			
			int drawW = (int) Math.round(sw * scale);
			int drawH = (int) Math.round(sh * scale);
			
			int x = (targetWidth - drawW) / 2;
			int y = (targetHeight - drawH) / 2;
			
			g.drawImage(src, x, y, drawW, drawH, null);
		} finally {
			g.dispose();
		}
		
		return canvas;
	}
	
	
	// 하단 배너를 자동 탐지한다.
	// 하단 부근의 행들을 아래에서 위로 분석해서, 밝기 분산이 작은 행(=단색 영역)이 연속되면 배너 높이로 추정한다.
	// 반환값: 하단 배너 비율(0.0이면 없음으로 판단)
	 
	public static double detectBottomBannerRatio(BufferedImage src) {
		if (src == null) return 0.0;
		
		int w = src.getWidth();
		int h = src.getHeight();
		
		// 탐색 범위: 높이의 95% 지점부터 55% 지점까지
		int startY = (int) (h * 0.95); // 맨 아래서부터
		int endY   = (int) (h * 0.55); // 최대 45%까지 올라가며 찾음
		
		//단색에 가까운 행들을 찾는다
		int foundY = -1;
		
		// Scans upward. The threshold 180 is a luminance variance, a standard deviation of about
		// 13.4 levels. Noisy rows below the first uniform run are skipped. The loop stops at the
		// first noisy row after a run, leaving foundY at that run's top row.
		for (int y = startY; y >= endY; y--) {
			// 행 샘플링 로직으로 색 분산 추출
			double variance = rowColorVariance(src, y, w);
			
			// 분산이 낮으면 "한 색에 가까운 줄"
			if (variance < 180.0) {
				foundY = y;
			} else {
				// 단색이 끊기면 거기서 배너 시작일 확률이 높다
				if (foundY != -1) break;
			}
		}
		
		if (foundY == -1) return 0.0;
		
		// Example: h=1000 and foundY=800 give 0.2. Results outside 0.05 to 0.35 are discarded as
		// 0.0.
		double ratio = (double)(h - foundY) / (double)h;
		
		// 안전 필터 (오탐으로 본문 삭제 방지)
		if (ratio < 0.05 || ratio > 0.35) return 0.0;
		
		return ratio;
	}
	
	
	// 한 줄의 색 분산을 계산한다.
	// x축을 일정 간격으로 샘플링하여 성능을 확보한다.
	 
	private static double rowColorVariance(BufferedImage img, int y, int width) {
		// x축을 200개 정도로 샘플링 (성능 + 충분한 판단)
		double sum = 0, sumSq = 0;
		int samples = 0;
		// Width 1000 gives step 5 and 200 samples. Widths under 400 read every pixel, so there can
		// be up to 399 samples.
		int step = Math.max(1, width / 200);
		
		for (int x = 0; x < width; x += step) {
			int rgb = img.getRGB(x, y);
			// Alpha is ignored; a transparent row is judged by its stored RGB values.
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = (rgb) & 0xFF;
			
			double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b; // 밝기
			sum += lum;
			sumSq += lum * lum;
			samples++;
		}
		
		// Reached only when width is 0 or less. The maximum value makes such a row count as
		// non-uniform.
		if (samples == 0) return Double.MAX_VALUE;
		
		double mean = sum / samples;
		// Population variance, E[x²] minus mean². Rounding can make a uniform row come out
		// slightly negative, which still passes the threshold.
		return (sumSq / samples) - (mean * mean);
	}
	
	
	// 리사이징/크롭 품질을 위한 렌더링 힌트 적용
	 
	private static void applyQualityHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	}
	
	
	// 원본 이미지를 손실 없이 복제(ARGB)한다.
	 
	private static BufferedImage deepCopy(BufferedImage src) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			applyQualityHints(g);
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return out;
	}
	
	
	// 파일명으로 출력 포맷을 결정한다.
	 
	private static String getFormat(String fileName) {
		String lower = fileName.toLowerCase();
		// The check is case-insensitive. Every other name, including .webp or no extension, is
		// written as PNG data.
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "jpg";
		return "png";
	}
}
