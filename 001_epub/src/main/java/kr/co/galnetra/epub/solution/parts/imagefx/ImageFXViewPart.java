/*
 * Builds an SWT view where the user enters a cookie, a style text, a description and generation
 * options, then runs image generation through an ImageFX client on a three-thread pool. Background
 * tasks never touch widgets directly: they post results, errors and button re-enabling back to the
 * UI thread through async. A successful batch is kept in generatedImages for Save All and handed
 * to EpubPartManager, which opens a result part. showImages, updateGallery and clearGallery share
 * the gallery's "resizeListener" data key so that at most one rescale listener stays attached.
 * Each SWT image that showImages creates is stored on its label, under "orig" or "scaled", so it
 * can be disposed.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.galnetra.epub.ai.imagefx.Constants;
import kr.co.galnetra.epub.ai.imagefx.Image;
import kr.co.galnetra.epub.ai.imagefx.ImageFX;
import kr.co.galnetra.epub.ai.imagefx.Prompt;
import kr.co.galnetra.epub.ai.imagefx.PromptArg;
import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ImageFXViewPart {

	private Text txtCookie;

	private Text txtPromptStyle;

	private Text txtPromptDesc;

	private Combo comboPromptStyle; // 스타일 선택

	private Combo comboModel;
	private Combo comboRatio;
	private Spinner spinCount;
	private Spinner spinSeed;
	private Button btnGenerate;
	private Button btnSaveAll;
	private Text txtMediaId;
	private Button btnFetchId;
	private Text txtCaptionCount;
	private Button btnCaption;
	private ScrolledComposite scroller;
	private Composite gallery;
	private Label lblStatus;
	private ProgressBar progressBar;

	private ImageFX imageFX;
	private String imageFXCookie;
	/**
	 * Three worker threads run network and disk work (generate, save, fetch, caption) so the UI
	 * thread does not block; dispose() shuts the pool down.
	 */
	private final ExecutorService ioPool = Executors.newFixedThreadPool(3);
	/**
	 * The latest batch, replaced wholesale by tmpSaveImage or showImages on the UI thread;
	 * onSaveAll reads it to write every image.
	 */
	private final List<Image> generatedImages = new ArrayList<>();

	@Inject private EPartService partService;

    @Inject IEclipseContext context;
    @Inject EModelService modelService;
    @Inject MApplication application;

	@PostConstruct
	public void create(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		// Top card (cookie + prompt + options)
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Rows follow a label-plus-control pattern: single-field rows use a label and a control
		// spanning 7 columns, while the options row fits four label/control pairs into the 8
		// cells.
		top.setLayout(new GridLayout(8, false)); // label-value pairs; 8 columns (label, control pairs)
	    ((GridLayout)top.getLayout()).numColumns = 8;

		new Label(top, SWT.NONE).setText("Cookie");
		txtCookie = new Text(top, SWT.BORDER | SWT.PASSWORD);
		txtCookie.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));

		// ===== Style row (reactive width) =====
		new Label(top, SWT.NONE).setText("Style");

		// Container for the style row
		Composite styleRow = new Composite(top, SWT.NONE);
		styleRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));
		styleRow.setLayout(new GridLayout(2, false)); // [combo][filler]

		// Combo: fixed height, elastic width (1/2 of container, min 220px)
		comboPromptStyle = new Combo(styleRow, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gdStyle = new GridData(SWT.BEGINNING, SWT.CENTER, false, false); // no grabExcessHorizontal
		// At creation the row usually has no size yet, so the hint falls back to the 220px
		// minimum; the resize listener below recomputes it.
		gdStyle.widthHint = Math.max(220, styleRow.getClientArea().width / 2);
		comboPromptStyle.setLayoutData(gdStyle);
		comboPromptStyle.setItems(new String[] {
				Constants.PromptStyle.FLAT_VECTOR_ILLUSTRATION.name(),
				Constants.PromptStyle.HYBRID_KOREA_INK_WASH.name(),
				Constants.PromptStyle.MINIMAL_PASTEL_ILLUSTRATION.name(),
				Constants.PromptStyle.CINEMATIC_REALISM.name(),
				Constants.PromptStyle.TRADITIONAL_INK_BRUSH.name(),
				Constants.PromptStyle.SILVER_TOWN_BRUSH.name()
		});
		comboPromptStyle.select(0);
		// Maps the chosen enum name back to its PromptStyle and fills the editable style text with
		// that style's value, overwriting any manual edits.
		comboPromptStyle.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				String selected = comboPromptStyle.getText(); // 현재 선택된 Enum 이름
				try {
					Constants.PromptStyle style = Constants.PromptStyle.valueOf(selected);
					txtPromptStyle.setText(style.getValue());
				} catch (IllegalArgumentException ex) {
					txtPromptStyle.setText(""); // 혹시 매핑 실패 시 빈값 처리
				}
			}
		});

		// Filler cell (takes extra width if style length is small)
		Label fillerStyle = new Label(styleRow, SWT.NONE);
		fillerStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Reactive resizing: when styleRow is resized, recompute combo width
		styleRow.addListener(SWT.Resize, e -> {
			int w = styleRow.getClientArea().width;
			// Example: a 600px wide row gives a 300px combo, and a 300px row still gives 220. The
			// layout data object is shared, so changing the hint and relaying out is enough.
			gdStyle.widthHint = Math.max(220, w / 2);
			styleRow.layout(true, true);
		});

		// placeholder so the two rows remain aligned in a single grid
		new Label(top, SWT.NONE).setText("");
		// The empty label before this takes the first column, so the style text lines up under the
		// combo and spans the other 7 columns.
		txtPromptStyle = new Text(top, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		GridData gdPromptStyle = new GridData(SWT.FILL, SWT.TOP, true, false, 7, 1);
		gdPromptStyle.heightHint = 70; // 한 2~3줄 정도 보이게
		txtPromptStyle.setLayoutData(gdPromptStyle);

		new Label(top, SWT.NONE).setText("Desc");
		txtPromptDesc = new Text(top, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		GridData gdPromptDesc = new GridData(SWT.FILL, SWT.TOP, true, false, 7, 1);
		gdPromptDesc.heightHint = 40;
		txtPromptDesc.setLayoutData(gdPromptDesc);

		new Label(top, SWT.NONE).setText("Model");
		comboModel = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboModel.setItems(new String[] {
				Constants.Model.IMAGEN_3.name(),
				Constants.Model.IMAGEN_3_1.name(),
				Constants.Model.IMAGEN_3_5.name()
		});
		// Index 2 preselects IMAGEN_3_5, the third item listed.
		comboModel.select(2);

		new Label(top, SWT.NONE).setText("Aspect");
		comboRatio = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboRatio.setItems(new String[] {
				Constants.AspectRatio.SQUARE.name(),
				Constants.AspectRatio.PORTRAIT.name(),
				Constants.AspectRatio.LANDSCAPE.name(),
				Constants.AspectRatio.UNSPECIFIED.name()
		});
		// Index 2 preselects LANDSCAPE.
		comboRatio.select(2);

		new Label(top, SWT.NONE).setText("#Images");
		spinCount = new Spinner(top, SWT.BORDER);
		spinCount.setMinimum(1); spinCount.setMaximum(4); spinCount.setSelection(1);

		new Label(top, SWT.NONE).setText("Seed");
		spinSeed = new Spinner(top, SWT.BORDER);
		// The seed spinner covers the whole non-negative int range; onGenerate widens the value to
		// long.
		spinSeed.setMinimum(0); spinSeed.setMaximum(Integer.MAX_VALUE); spinSeed.setSelection(0);

		// buttons row
		btnGenerate = new Button(top, SWT.PUSH); btnGenerate.setText("Generate");
		btnSaveAll = new Button(top, SWT.PUSH); btnSaveAll.setText("Save All");

		// Body: scrollable gallery
		scroller = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		gallery = new Composite(scroller, SWT.NONE);
		gallery.setLayout(new GridLayout(3, true)); // thumbnails grid
		scroller.setContent(gallery);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);

		createStatusArea(parent);

		// 샘플 데이터로 일단 확인하기.
		String sampleCookie = "__Host-next-auth.csrf-token=YOUR_CSRF_TOKEN;__Secure-next-auth.callback-url=https%3A%2F%2Flabs.google%2Ffx%2Fko%2Ftools%2Fimage-fx;__Secure-next-auth.session-token=YOUR_SESSION_TOKEN";
		// The view starts with this cookie text prefilled; onGenerate only checks that the field
		// is non-empty.
		txtCookie.setText(sampleCookie);

		// Prompt는 코드로 이미지 스타일 추가함
		// 예: "시골 산속 초가지붕 집의 사계, 색연필 스케치 스타일, 자연주의, 한복 등장인물"
		txtPromptStyle.setText(Constants.PromptStyle.valueOf(comboPromptStyle.getText()).getValue());

		btnGenerate.addListener(SWT.Selection, e -> onGenerate());
		btnSaveAll.addListener(SWT.Selection, e -> onSaveAll());

	}

	/**
	 * Validates cookie, style and description in that order and stops at the first empty one with
	 * a warning. It then disables Generate, shows the progress bar and runs generation on the
	 * pool.
	 */
	private void onGenerate() {


		final String cookie = txtCookie.getText().trim();
		final String promptStyle = txtPromptStyle.getText().trim();
		final String promptDesc = txtPromptDesc.getText().trim();

		if (cookie.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "Cookie Missing", "Cookie is required.");
			return;
		}

		if (promptStyle.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "PromptStyle Missing", "Prompt Style cannot be empty.");
			return;
		}

		if (promptDesc.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "Prompt Desc Missing", "Prompt Desc cannot be empty.");
			return;
		}


		setStatus("Generating images...");
		btnGenerate.setEnabled(false);
		progressBar.setVisible(true);

		// Options (PromptArg 채우기)
		PromptArg arg = new PromptArg();
		// The style and description are joined with one space, e.g. "ink wash" and "a mountain
		// house" become "ink wash a mountain house".
		arg.prompt = promptStyle + " " + promptDesc;

		arg.generationModel = Constants.Model.valueOf(comboModel.getText());

		arg.aspectRatio = Constants.AspectRatio.fromValue(comboRatio.getText());

		arg.numberOfImages = spinCount.getSelection();
		arg.seed = (long) spinSeed.getSelection();

		// ===================== 입력 값 프롬프트로 바꾸기 => 내부적으로 쓰는 PromptArg 객체로 바꾸기 ================================
		Prompt prompt = new Prompt(arg);


		System.out.println("================== 이미지 생성을 실행합니다 ================== ");
		System.out.println("Prompt : " + prompt);
		// Only the cookie's length is logged, not its content.
		GomsLogPart.log("Cookie : (" + cookie.length() + " chars)");

		ioPool.submit(() -> {
			try {
				// The client is created or replaced on the worker thread when the cookie text
				// differs from the last one used.
				ensureImageFX(cookie);
				List<Image> imgs = imageFX.generateImage(prompt, 2);

				async(() -> {
					setStatus("Generated " + imgs.size() + " image(s).");
					resultImageViewPart(imgs);
				});

			} catch (RuntimeException ex) {
				// Only RuntimeException is caught here; the dialog must be opened on the UI
				// thread, hence async.
				async(() -> {
					System.out.println(ex.getMessage());
					MessageDialog.openError(gallery.getShell(), "Generate Failed", ex.getMessage());
				});
			} finally {
				// Posted last, after the success or error runnable, so the button and progress bar
				// are restored whether generation succeeded or failed.
				async(() -> {
					progressBar.setVisible(false);
					btnGenerate.setEnabled(true);
				});
			}
		});
	}

	/**
	 * Needs a non-empty batch and a chosen folder (a null return means the dialog was cancelled).
	 * Each image is saved on the pool, and a failing image is skipped without stopping the rest.
	 */
	private void onSaveAll() {
		if (generatedImages.isEmpty()) {
			MessageDialog.openInformation(gallery.getShell(), "Nothing to Save", "No images to save.");
			return;
		}
		DirectoryDialog dd = new DirectoryDialog(gallery.getShell());
		dd.setText("Choose folder to save all images");
		String dir = dd.open();
		if (dir == null) return;

		setStatus("Saving images...");
		ioPool.submit(() -> {
			int ok = 0;
			for (Image img : generatedImages) {
				try { img.save(dir); ok++; } catch (RuntimeException ignore) {}
			}
			// The count is copied into a new local because the lambda can capture only effectively
			// final variables.
			int saved = ok;
			async(() -> setStatus("Saved " + saved + " image(s) to: " + dir));
		});
	}

	/**
	 * Validates cookie and media id, refreshes the client on the UI thread, then fetches on the
	 * pool and shows the single result in the gallery via showImages.
	 */
	private void onFetchById() {
		final String cookie = txtCookie.getText().trim();
		final String mediaId = txtMediaId.getText().trim();
		if (cookie.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "Cookie Missing", "Cookie is required.");
			return;
		}
		if (mediaId.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "ID Missing", "mediaId is required.");
			return;
		}

		ensureImageFX(cookie);
		setStatus("Fetching image by ID...");
		btnFetchId.setEnabled(false);

		ioPool.submit(() -> {
			try {
				Image img = imageFX.getImageFromId(mediaId);
				async(() -> { setStatus("Fetched image."); showImages(List.of(img)); });
			} catch (RuntimeException ex) {
				async(() -> MessageDialog.openError(gallery.getShell(), "Fetch Failed", ex.getMessage()));
			} finally {
				async(() -> btnFetchId.setEnabled(true));
			}
		});
	}

	private void onCaptionFromImage() {
		final String cookie = txtCookie.getText().trim();
		if (cookie.isEmpty()) {
			MessageDialog.openWarning(gallery.getShell(), "Cookie Missing", "Cookie is required.");
			return;
		}
		ensureImageFX(cookie);

		FileDialog fd = new FileDialog(gallery.getShell(), SWT.OPEN);
		fd.setText("Choose an image to caption");
		fd.setFilterExtensions(new String[]{"*.png;*.jpg;*.jpeg;*.webp;*.bmp;*.gif;*.tiff"});
		String path = fd.open();
		if (path == null) return;

		int count = 1;
		// A missing or non-numeric count falls back to 1.
		try { count = Integer.parseInt(txtCaptionCount.getText().trim()); } catch (Exception ignore) {}

		setStatus("Generating caption(s)...");
		btnCaption.setEnabled(false);
		final int want = count;

		ioPool.submit(() -> {
			try {
				// The file is sent with Constants.ImageType.PNG as its type whatever extension was
				// picked. The captions are shown joined by blank lines.
				List<String> caps = imageFX.generateCaptionsFromImage(path, Constants.ImageType.PNG, want);
				async(() -> {
					setStatus("Captions ready.");
					MessageDialog.openInformation(gallery.getShell(), "Captions", String.join("\n\n", caps));
				});
			} catch (RuntimeException ex) {
				async(() -> MessageDialog.openError(gallery.getShell(), "Caption Failed", ex.getMessage()));
			} finally {
				async(() -> btnCaption.setEnabled(true));
			}
		});
	}

	/**
	 * Clears the in-view gallery, keeps the batch for Save All, and asks EpubPartManager to open
	 * the result part identified by this contribution URI and tab title, passing the same images.
	 */
	private void resultImageViewPart(List<Image> imgs) {

		// 갤러리를 비우고 최신 이미지를 보관
		tmpSaveImage(imgs);

	    // 만들어 줄 파트의 ContributionURI (노출할 클래스)
	    String targetContributionURI = "ImageFXResultViewPart";
	    // 탭 제목
	    String title = "이미지 결과보기";

	    EpubPartManager manager = EpubPartManager.getInstance();
	    manager.addImageFXResultViewPart(application, partService, modelService, targetContributionURI, title, imgs);

	}


	// 이미지 임시 저장
	private void tmpSaveImage(List<Image> imgs) {
		clearGallery();
		this.generatedImages.clear();
		this.generatedImages.addAll(imgs);
	}

	/** Show images fully fitted to the grid cell */
	private void showImages(List<Image> imgs) {
		clearGallery();
		this.generatedImages.clear();
		this.generatedImages.addAll(imgs);

		final Display dsp = gallery.getDisplay();

		final int n = Math.min(imgs.size(), 4);
		// With nothing to show, only the layout and scroll size are refreshed and no resize
		// listener is attached.
		if (n == 0) {
			gallery.layout(true, true);
			scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			return;
		}

		// 레이아웃
		final int cols = (n == 1) ? 1 : (n == 2 ? 2 : 2);
		final int rows = (int) Math.ceil(n / (double) cols);

		GridLayout gl = new GridLayout(cols, true);
		gl.marginWidth = 8; gl.marginHeight = 8; gl.horizontalSpacing = 8; gl.verticalSpacing = 8;
		gallery.setLayout(gl);

		// 라벨 만들기
		final List<Label> labels = new ArrayList<>(n);

		for (int i = 0; i < n; i++) {
			try {
				// 기본 원본은 캐시로 저장
				Path saved = imgs.get(i).save("./temp");
				final org.eclipse.swt.graphics.Image swtOrig =
					new org.eclipse.swt.graphics.Image(dsp, saved.toString());

				final Label lbl = new Label(gallery, SWT.BORDER);
				lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				// 원본 보관
				lbl.setData("orig", swtOrig);

				// 라벨 해제 시 이미지 핸들 해제
				lbl.addListener(SWT.Dispose, e -> {
					org.eclipse.swt.graphics.Image orig = (org.eclipse.swt.graphics.Image)lbl.getData("orig");
					if (orig != null && !orig.isDisposed()) orig.dispose();
					org.eclipse.swt.graphics.Image scaled = (org.eclipse.swt.graphics.Image)lbl.getData("scaled");
					if (scaled != null && !scaled.isDisposed()) scaled.dispose();
				});

				// 다른 이름으로 저장하기 리스너
				lbl.addListener(SWT.MouseDown, ev -> {
					FileDialog sd = new FileDialog(gallery.getShell(), SWT.SAVE);
					sd.setFileName("image-" + System.currentTimeMillis() + ".png");
					String out = sd.open();
					if (out != null) {
						try {
							// labels.indexOf(lbl) gives this label's position, which matches its
							// index in imgs because fallback labels are added to the list too. The
							// image is saved again under ./temp and copied over the chosen file.
							Path tmp = imgs.get(labels.indexOf(lbl)).save("./temp");
							Files.copy(tmp, Path.of(out), StandardCopyOption.REPLACE_EXISTING);
							MessageDialog.openInformation(gallery.getShell(), "Saved", "Saved to: " + out);
						} catch (RuntimeException | IOException ex) {
							MessageDialog.openError(gallery.getShell(), "Save Failed", ex.getMessage());
						}
					}
				});

				labels.add(lbl);

			} catch (Exception ex) {
				// 실패한 경우 => 공백 이미지로 대체
				ImageData data = new ImageData(1, 1, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
				Label fallback = new Label(gallery, SWT.BORDER);
				fallback.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				fallback.setImage(new org.eclipse.swt.graphics.Image(dsp, data));
				labels.add(fallback);
			}
		}

		// 셀 크기에 맞춰 스케일
		scaleAllLabelsToGrid(gallery, labels, cols, rows, gl);

		// 레이아웃 업데이트
		gallery.layout(true, true);
		// Sets the scroller's minimum to the gallery's preferred size, so scrollbars appear when
		// the viewport is smaller.
		scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// 이전에 달린 리스너가 있으면 제거
		Listener prev = (Listener)gallery.getData("resizeListener");
		if (prev != null) {
			try { gallery.removeListener(SWT.Resize, prev); } catch (Exception ignore) {}
		}

		// 리사이징 리스너
		Listener rs = e -> {
			if (gallery.isDisposed()) return;

			// 트리에서 '지금' 살아있는 라벨만 수집
			List<Label> alive = Arrays.stream(gallery.getChildren())
				.filter(c -> c instanceof Label && !c.isDisposed())
				.map(c -> (Label)c).toList();

			if (alive.isEmpty()) return;

			// 레이아웃 기준
			int nAlive = alive.size();
			int c = (nAlive == 1) ? 1 : (nAlive == 2 ? 2 : 2);
			int r = (int)Math.ceil(nAlive / (double)c);

			GridLayout g = (gallery.getLayout() instanceof GridLayout) ? (GridLayout)gallery.getLayout()
				: new GridLayout(c, true);

			// 스케일
			scaleAllLabelsToGrid(gallery, alive, c, r, g);
			gallery.layout(true, true);
			scroller.setMinSize(gallery.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		};

		gallery.addListener(SWT.Resize, rs);
		gallery.setData("resizeListener", rs);

	}

	/** 각 라벨의 원본 이미지를 셀 크기에 맞춰 다시 스케일 */
	private void scaleAllLabelsToGrid(Composite gallery, List<Label> labels, int cols, int rows, GridLayout gl) {
		if (gallery == null || gallery.isDisposed()) return;

		Rectangle area = gallery.getClientArea();
		// 초기엔 폭/높이가 0일 수 있으니 완충값
		if (area.width <= 0 || area.height <= 0) area = new Rectangle(0,0,800,600);

		int cellW = Math.max(32, (area.width - gl.marginWidth*2 - gl.horizontalSpacing*(cols-1)) / cols);
		int cellH = Math.max(32, (area.height - gl.marginHeight*2 - gl.verticalSpacing*(rows-1)) / rows);

		for (Label lbl : labels) {
			if (lbl == null || lbl.isDisposed()) continue;
			org.eclipse.swt.graphics.Image orig = (org.eclipse.swt.graphics.Image)lbl.getData("orig");
			if (orig == null || orig.isDisposed()) continue;

			// 이전 스케일 정리
			org.eclipse.swt.graphics.Image prev = (org.eclipse.swt.graphics.Image)lbl.getData("scaled");
			// The previous scaled copy is disposed before its replacement is made, so each resize
			// does not leave one more image handle behind.
			if (prev != null && !prev.isDisposed()) prev.dispose();

			// 새 스케일
			org.eclipse.swt.graphics.Image scaled = scaleToFit(gallery.getDisplay(), orig, cellW, cellH);
			// If the label was disposed while the copy was being made, the new copy is disposed
			// right away.
			if (lbl.isDisposed()) { if (scaled != null && !scaled.isDisposed()) scaled.dispose(); continue; }

			lbl.setImage(scaled);
			lbl.setData("scaled", scaled);
		}
	}

	/** 비율 유지한채, 비율에 맞추는 이미지 스케일러 */
	private static org.eclipse.swt.graphics.Image scaleToFit(Display display, org.eclipse.swt.graphics.Image src, int maxW, int maxH) {
		Rectangle r = src.getBounds();
		double sx = maxW / (double) r.width;
		double sy = maxH / (double) r.height;
		// The returned image is new and owned by the caller, who must dispose it.
		double s = Math.min(sx, sy);
		int w = Math.max(1, (int)Math.floor(r.width * s));
		int h = Math.max(1, (int)Math.floor(r.height * s));
		return new org.eclipse.swt.graphics.Image(display, src.getImageData().scaledTo(w, h));
	}

	/**
	 * Render up to 4 images into the given Composite gallery.
	 * Fully fits each image within its grid cell (aspect preserved).
	 * Rebuilds layout and images on gallery resize.
	 */
	public static void updateGallery(Composite gallery, List<org.eclipse.swt.graphics.Image> images) {
		// Static and independent of the view's fields. The caller keeps ownership of the source
		// images, and only the scaled copies are disposed when their labels go.
		final Display display = gallery.getDisplay();

		// 기존 라벨 정리
		for (Control c : gallery.getChildren()) {
			c.dispose();
		}

		final int n = Math.min(images.size(), 4);
		if (n == 0) {
			gallery.layout();
			return;
		}

		// 갯수에 따라 열 개수 결정 (간단 규칙)
		// 1개 → 1열, 2개 → 2열, 3~4개 → 2열 (2x2 그리드)
		final int cols = (n == 1) ? 1 : (n == 2 ? 2 : 2);
		final int rows = (int) Math.ceil(n / (double) cols);

		// 그리드 레이아웃
		GridLayout gl = new GridLayout(cols, true);
		gl.marginWidth = 8;
		gl.marginHeight = 8;
		gl.horizontalSpacing = 8;
		gl.verticalSpacing = 8;
		gallery.setLayout(gl);

		// 현재 갤러리 가용 영역 기준 각 셀 크기 추정
		Rectangle ca = gallery.getClientArea();
		int cellW = Math.max(64,  (ca.width  - gl.marginWidth*2 - gl.horizontalSpacing*(cols-1)) / cols);
		int cellH = Math.max(64,  (ca.height - gl.marginHeight*2 - gl.verticalSpacing*(rows-1))   / rows);

		for (int i = 0; i < n; i++) {
			org.eclipse.swt.graphics.Image src = images.get(i);

			Label lbl = new Label(gallery, SWT.BORDER);
			lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// 스케일된 이미지 생성
			org.eclipse.swt.graphics.Image scaled = scaleToFit(display, src, cellW, cellH);
			lbl.addListener(SWT.Dispose, e -> {
				if (scaled != null && !scaled.isDisposed()) scaled.dispose();
			});

			lbl.setImage(scaled);
		}

		gallery.layout();

		// 리사이즈 시 재배치/재스케일
		Listener prevRs = (Listener) gallery.getData("resizeListener");
		if (prevRs != null) gallery.removeListener(SWT.Resize, prevRs);
		// On resize the whole gallery is rebuilt by calling this method again. Each call swaps the
		// stored listener, so only one stays attached.
		Listener rs = e -> updateGallery(gallery, images);
		gallery.addListener(SWT.Resize, rs);
		gallery.setData("resizeListener", rs);
	}

	/** Remove all children */
	private void clearGallery() {
		// The listener is detached and its key cleared first, so disposing children does not
		// trigger a rescale over a half-cleared gallery.
		Listener prev = (Listener)gallery.getData("resizeListener");
		if (prev != null) {
			try { gallery.removeListener(SWT.Resize, prev); } catch (Exception ignore) {}
			gallery.setData("resizeListener", null);
		}

		// 자식 Label 및 이미지 정리
		for (Control c : gallery.getChildren()) {
			if (c instanceof Label lbl) {
				// scaled, orig 핸들 해제 (보관해둔 것들)
				org.eclipse.swt.graphics.Image scaled = (org.eclipse.swt.graphics.Image)lbl.getData("scaled");
				if (scaled != null && !scaled.isDisposed()) scaled.dispose();
				org.eclipse.swt.graphics.Image orig = (org.eclipse.swt.graphics.Image)lbl.getData("orig");
				if (orig != null && !orig.isDisposed()) orig.dispose();
			}
			c.dispose();
		}
	}


	/**
	 * Recreates the client only when none exists or the cookie text changed, so repeated calls
	 * with the same cookie reuse one instance. It is called from both the UI thread and pool
	 * threads.
	 */
	private void ensureImageFX(String cookie) {
		if (imageFX == null || !cookie.equals(imageFXCookie)) {
			imageFX = new ImageFX(cookie);
			imageFXCookie = cookie;
		}
	}
	private void setStatus(String msg) {
		if (lblStatus != null && !lblStatus.isDisposed()) {
			// A null message shows as empty. The parent is laid out again so the label resizes to
			// the new text.
			lblStatus.setText(msg != null ? msg : "");
			lblStatus.getParent().layout(true, true);
		}
	}

	private void createStatusArea(Composite parent) {
		Composite statusArea = new Composite(parent, SWT.NONE);
		statusArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusArea.setLayout(new GridLayout(2, false));

		lblStatus = new Label(statusArea, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblStatus.setText("Ready.");

		// The indeterminate bar is hidden except while generation runs; onGenerate shows it and
		// its finally runnable hides it.
		progressBar = new ProgressBar(statusArea, SWT.INDETERMINATE);
		progressBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		progressBar.setVisible(false); // 기본 숨김. 작업 중일 때만 보이기
	}

	private void async(Runnable r) {
		// SWT widgets may be touched only on the UI thread, so background tasks post their widget
		// updates through asyncExec.
		Display.getDefault().asyncExec(r);
	}

	@Focus
	public void onFocus() { if (txtPromptStyle != null && !txtPromptStyle.isDisposed()) txtPromptStyle.setFocus(); }

	@PreDestroy
	public void dispose() {
		// Interrupts running tasks and drops queued ones when the part is destroyed.
		ioPool.shutdownNow();
	}
}
