/*
 * Shows up to four generated images in a scrollable grid, taking the list from the part's
 * transient data key "img". showImages saves each image to ./temp, loads it as an SWT image kept
 * on its label as "orig", and scaleAllLabelsToGrid makes a "scaled" copy sized to the grid cell; a
 * resize listener repeats that scaling whenever the gallery changes size. Clicking an image asks
 * for a target path and copies a freshly saved file there. clearGallery runs before each fill and
 * on destroy, removing the listener and disposing both images of every label. The static
 * updateGallery is a separate path that takes SWT images directly and keeps its listener under its
 * own key.
 */
package kr.co.galnetra.epub.solution.parts.imagefx;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.galnetra.epub.ai.imagefx.Image;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ImageFXResultViewPart {
	public static final String TRANSIENT_KEY_RESULT_ID = "message";

	@Inject
	MPart part;
	@Inject @Optional private EPartService partService;
    @Inject @Optional private MPart selfPart; // 자기 자신 파트
    private ScrolledComposite scroller;
    private Composite gallery;
    private List<Image> generatedImages = new ArrayList<>();

    @PostConstruct
    public void create(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        
        // The opener is expected to put the image list under "img"; the title is only printed.
        String title = (String)part.getTransientData().get("title");
        List<Image> imgs = (List<Image>)part.getTransientData().get("img");

        System.out.println("title : " + title);
        System.out.println("generatedImages.size() : " + generatedImages.size());

        // 스크롤 갤러리 영역
        scroller = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        // Because the scroller expands both ways and its minimum size is set from the gallery's
        // preferred size, scroll bars appear only when the content is larger than the view.
        scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        gallery = new Composite(scroller, SWT.NONE);
        // A one-column layout for an empty gallery; showImages replaces it with the real grid.
        gallery.setLayout(new GridLayout(1, true)); // 이미지 표시 시 그리드로 교체
        scroller.setContent(gallery);
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);

        showImages(imgs);
    }
    // 소멸 시 갤러리 리소스 정리
    @PreDestroy
    public void preDestroy() {
          // Releases the listener, labels and images of the gallery while the part is closing.
          clearGallery();
    }
    
    @Focus
    public void onFocus() {
        if (gallery != null && !gallery.isDisposed()) gallery.setFocus();
    }


    /**
     * Clears first, so calling this again does not pile up labels, listeners or SWT images from
     * the last call.
     */
    private void showImages(List<Image> imgs) {
        clearGallery();

        generatedImages.clear();
        generatedImages.addAll(imgs);
        Display display = gallery.getDisplay();

        // 1) 표시할 수 제한(최대 4)
        int count = Math.min(imgs.size(), 4);
        // With no images the layout and scroll minimum are still updated, so the scroller matches
        // an empty gallery.
        if (count == 0) {
            gallery.layout(true, true);
            scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            return;
        }

        // One image uses one column and two to four use two; for 3 images, rows = ceil(3 / 2.0) =
        // 2.
        int cols = (count == 1) ? 1 : (count == 2 ? 2 : 2); // 3~4개는 2열 고정
        int rows = (int) Math.ceil(count / (double) cols);

        GridLayout gridLayout = new GridLayout(cols, true);
        // These margins and spacings are read again by scaleAllLabelsToGrid to work out the cell
        // size, so the two must agree.
        gridLayout.marginWidth = 8; gridLayout.marginHeight = 8;
        gridLayout.horizontalSpacing = 8; gridLayout.verticalSpacing = 8;
        gallery.setLayout(gridLayout);

        List<Label> labels = new ArrayList<>(count);

        // 2) 각 이미지를 원본 그대로 Label에 먼저 할당(비율 유지)
        for (int i = 0; i < count; i++) {
            try {
                // Each image is written under ./temp, relative to the working directory, and
                // loaded back from that path as an SWT image.
                Path saved = imgs.get(i).save("./temp");
                org.eclipse.swt.graphics.Image swtOrig =
                        new org.eclipse.swt.graphics.Image(display, saved.toString());

                Label lbl = new Label(gallery, SWT.BORDER);
                lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                // The unscaled original is kept so each resize scales from full resolution rather
                // than from an already shrunk copy.
                lbl.setData("orig", swtOrig); // 원본 보관

                // 라벨 파괴 시 둘 다 정리
                lbl.addListener(SWT.Dispose, event -> {
                    // Disposing a label frees both its original and its current scaled image; the
                    // isDisposed checks prevent a second dispose after clearGallery has already
                    // freed them.
                    org.eclipse.swt.graphics.Image orig = (org.eclipse.swt.graphics.Image) lbl.getData("orig");
                    if (orig != null && !orig.isDisposed()) orig.dispose();

                    org.eclipse.swt.graphics.Image scaled = (org.eclipse.swt.graphics.Image) lbl.getData("scaled");
                    if (scaled != null && !scaled.isDisposed()) scaled.dispose();
                });
                
                // 클릭 시 저장 위치를 골라 이미지 저장
                lbl.addListener(SWT.MouseDown, ev -> {
                    // Each label is added to labels in the same order as imgs, so
                    // labels.indexOf(lbl) finds its source image; the chosen file is overwritten
                    // if it exists.
                    FileDialog saveDialog = new FileDialog(gallery.getShell(), SWT.SAVE);
                    saveDialog.setFileName("image-" + System.currentTimeMillis() + ".png");
                    String out = saveDialog.open();
                    if (out != null) {
                        try {
                            Path tmp = imgs.get(labels.indexOf(lbl)).save("./temp");
                            Files.copy(tmp, Path.of(out), StandardCopyOption.REPLACE_EXISTING);
                            MessageDialog.openInformation(gallery.getShell(), "Saved", "Saved to: " + out);
                        } catch (RuntimeException | IOException ex) {
                            MessageDialog.openError(gallery.getShell(), "Save Failed", ex.getMessage());
                        }
                    }
                });

                labels.add(lbl);
            } catch (Exception e) {
                // 실패 시 1x1 대체 이미지로 표시
                ImageData data = new ImageData(1, 1, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
                // A 1x1 image stands in for one that failed to save or load; it has no "orig"
                // entry, so scaling passes over it.
                Label fallback = new Label(gallery, SWT.BORDER);
                fallback.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                fallback.setImage(new org.eclipse.swt.graphics.Image(display, data));
                labels.add(fallback);
            }
        }

        // 초기 스케일 적용
        scaleAllLabelsToGrid(gallery, labels, cols, rows, gridLayout);

        // 갤러리 레이아웃/스크롤 바운드 갱신
        gallery.layout(true, true);
        // Done after scaling and layout, so the scroll bounds follow the new image sizes.
        scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // 4) 컨테이너 리사이즈 시 모든 셀 재계산(비율 유지)
        Listener prev = (Listener) gallery.getData("resizeListener");
        // Removing the stored listener first keeps at most one resize listener from showImages on
        // the gallery.
        if (prev != null) {
            try { gallery.removeListener(SWT.Resize, prev); } catch (Exception ignore) {}
        }
        Listener resizeListener = event -> {
            // Works on the gallery's live Label children instead of the captured list, so labels
            // disposed since then are left out.
            if (gallery.isDisposed()) return;

            // 현재 Label들만 수집(순서 유지)
            List<Label> alive = Arrays.stream(gallery.getChildren())
                    .filter(c -> c instanceof Label && !c.isDisposed())
                    .map(c -> (Label) c).toList();
            if (alive.isEmpty()) return;

            // 열/행 재계산
            int nAlive = alive.size();
            int gridCols = (nAlive == 1) ? 1 : (nAlive == 2 ? 2 : 2);
            int gridRows = (int) Math.ceil(nAlive / (double) gridCols);

            // Reuses the gallery's current GridLayout so the margins and spacing in the cell maths
            // match what is drawn.
            GridLayout grid = (gallery.getLayout() instanceof GridLayout g) ? g : new GridLayout(gridCols, true);

            scaleAllLabelsToGrid(gallery, alive, gridCols, gridRows, grid);

            gallery.layout(true, true);
            scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        };
        gallery.addListener(SWT.Resize, resizeListener);
        gallery.setData("resizeListener", resizeListener);
    }
    
    private void scaleAllLabelsToGrid(Composite gallery,
            List<Label> labels,
            int cols,
            int rows,
            GridLayout gl) {
	// 이미 disposed면 조기 반환
	if (gallery == null || gallery.isDisposed()) return;
	
	// Before the first layout the client area can be empty, so 800x600 is used as an initial guess
	// until a resize brings the real size.
	Rectangle area = gallery.getClientArea();
	if (area.width <= 0 || area.height <= 0) area = new Rectangle(0, 0, 800, 600);
 
	// Example: width 800, 2 columns, margin 8, spacing 8 gives (800 - 16 - 8) / 2 = 388; height
	// 600, 2 rows gives 288. Neither side goes below 32.
	int cellW = Math.max(32, (area.width  - gl.marginWidth*2 - gl.horizontalSpacing*(cols-1)) / cols);
	int cellH = Math.max(32, (area.height - gl.marginHeight*2 - gl.verticalSpacing*(rows-1)) / rows);
	
	for (Label lbl : labels) {
	if (lbl == null || lbl.isDisposed()) continue;
	
	org.eclipse.swt.graphics.Image orig =
	(org.eclipse.swt.graphics.Image) lbl.getData("orig");
	if (orig == null || orig.isDisposed()) continue;
	
	org.eclipse.swt.graphics.Image prev =
	(org.eclipse.swt.graphics.Image) lbl.getData("scaled");
	// The old scaled copy is disposed before a new one is made, so repeated resizes do not pile up
	// images.
	if (prev != null && !prev.isDisposed()) prev.dispose();
 
	org.eclipse.swt.graphics.Image scaled = scaleToFit(gallery.getDisplay(), orig, cellW, cellH);
	
	// set 직전 라벨 파괴 여부 재확인
	if (!lbl.isDisposed()) {
	// The new scaled image is stored as "scaled" so the next resize, the dispose listener and
	// clearGallery can find and free it.
	lbl.setImage(scaled);
	lbl.setData("scaled", scaled);
	} else {
	if (scaled != null && !scaled.isDisposed()) scaled.dispose();
	}
	}
	}
	
	 
	
    private static org.eclipse.swt.graphics.Image scaleToFit(
            Display display,
            org.eclipse.swt.graphics.Image src,
            int maxW, int maxH) {
        org.eclipse.swt.graphics.Rectangle bounds = src.getBounds();
        // The smaller of the two ratios keeps the aspect ratio. Example: 1024x768 into 388x288
        // gives sx ≈ 0.379, sy = 0.375, s = 0.375, so the result is 384x288.
        double sx = (double) maxW / bounds.width;
        double sy = (double) maxH / bounds.height;
        double s  = Math.min(sx, sy);      // 비율 유지

        // Math.max(1, ...) keeps a very thin image from scaling to a zero width or height.
        int w = Math.max(1, (int) Math.floor(bounds.width  * s));
        int h = Math.max(1, (int) Math.floor(bounds.height * s));

        ImageData data = src.getImageData().scaledTo(w, h);
        return new org.eclipse.swt.graphics.Image(display, data);
    }
	 
	/**
	 * Disposes every child and builds new labels from the given SWT images. Only the scaled copies
	 * are tied to the labels and freed with them; the source images are not disposed here.
	 */
	public static void updateGallery(Composite gallery, List<org.eclipse.swt.graphics.Image> images) {
	    Display display = gallery.getDisplay();
	
	    // 기존 자식 컨트롤 제거(리스너/이미지도 함께 정리)
	    for (Control c : gallery.getChildren()) {
	        c.dispose();
	    }
	
	    // 1) 표시할 수 제한(최대 4)
	    int n = Math.min(images.size(), 4);
	    if (n == 0) {
	        gallery.layout();
	        return;
	    }
	
	    // 레이아웃 결정 (1:1, 2:1x2, 3~4:2x2)
	    int cols = (n == 1) ? 1 : (n == 2 ? 2 : 2);
	    int rows = (int) Math.ceil(n / (double) cols);
	
	    GridLayout gl = new GridLayout(cols, true);
	    gl.marginWidth = 8; gl.marginHeight = 8;
	    gl.horizontalSpacing = 8; gl.verticalSpacing = 8;
	    gallery.setLayout(gl);
	
	    // 초기 크기 추정(마진/간격 반영) — 이후에는 Resize 리스너에서 재계산
	    org.eclipse.swt.graphics.Rectangle ca = gallery.getClientArea();
	    // The client area is used as it is, with no fallback size, and each cell is kept at least
	    // 64 pixels wide and high.
	    int cellW = Math.max(64, (ca.width  - gl.marginWidth*2 - gl.horizontalSpacing*(cols-1)) / cols);
	    int cellH = Math.max(64, (ca.height - gl.marginHeight*2 - gl.verticalSpacing*(rows-1)) / rows);
	
	    // 2) 각 이미지를 스케일하여 Label에 할당 (비율 유지 + Fit)
	    for (int i = 0; i < n; i++) {
	        org.eclipse.swt.graphics.Image src = images.get(i);
	        Label lbl = new Label(gallery, SWT.BORDER);
	        lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	        org.eclipse.swt.graphics.Image scaled = scaleToFit(display, src, cellW, cellH);
	        lbl.addListener(SWT.Dispose, e -> { if (scaled!=null && !scaled.isDisposed()) scaled.dispose(); });
	        lbl.setImage(scaled);
	    }
	
	    gallery.layout();
	
	    // 3) 컨테이너 리사이즈 시 모든 셀 재계산(비율 유지), 이전 리스너는 교체
	    Listener prevResize = (Listener) gallery.getData("updateResizeListener");
	    // Stored under "updateResizeListener", apart from showImages' "resizeListener", so the two
	    // paths do not remove each other's listener.
	    if (prevResize != null) gallery.removeListener(SWT.Resize, prevResize);
	    // Each resize calls updateGallery again, which rebuilds every label and scaled image for
	    // the new size.
	    Listener resize = e -> updateGallery(gallery, images);
	    gallery.addListener(SWT.Resize, resize);
	    gallery.setData("updateResizeListener", resize);
	}
 
	    
    private void clearGallery() {
        // The resize listener and its data key are removed first, so the next showImages starts
        // with none.
        Listener prevResize = (Listener) gallery.getData("resizeListener");
        if (prevResize != null) {
            try { gallery.removeListener(SWT.Resize, prevResize); } catch (Exception ignore) {}
            gallery.setData("resizeListener", null);
        }

        for (Control c : gallery.getChildren()) {
            if (c instanceof Label lbl) {
                // 스케일된 리소스 정리
                org.eclipse.swt.graphics.Image scaled = (org.eclipse.swt.graphics.Image) lbl.getData("scaled");
                // Both images are freed here explicitly; the label's own dispose listener then
                // finds them already disposed and skips them.
                if (scaled != null && !scaled.isDisposed()) scaled.dispose();

                // 원본 이미지 정리
                org.eclipse.swt.graphics.Image orig = (org.eclipse.swt.graphics.Image) lbl.getData("orig");
                if (orig != null && !orig.isDisposed()) orig.dispose();
            }
            c.dispose();
        }
    }
}
