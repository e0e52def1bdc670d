/*
 * Reads the audio clips of a SMIL media overlay into a list of items, then plays a copy of that
 * list clip by clip on a daemon thread. Playback state lives in static fields guarded by LOCK, so
 * starting a narration from any instance first stops the one already running. Before each clip,
 * and before registering each player, the playing thread checks that it is still the current
 * thread. stopCurrent clears that thread, closes the active player and interrupts the old thread,
 * which then exits quietly. Clip times are turned into MP3 frame numbers using the first frame
 * header.
 */
package kr.co.galnetra.epub.smil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * EPUB 3 Media Overlay(SMIL) 파일의 &lt;par&gt; 구간을 순서대로 재생한다.
 * 재생은 백그라운드 데몬 스레드 하나에서 하며, 앱 전체에서 한 번에 하나의 나레이션만 재생한다.
 */
public class SmilNarrationPlayer {

	/** SMIL &lt;par&gt; 하나 (오디오 파일, 구간 ms, 텍스트 src) */
	public record Item(File audioFile, long clipBeginMs, long clipEndMs, String textSrc) {
	}

	// 메뉴 실행마다 새 인스턴스가 만들어지므로 재생 상태는 static 으로 공유 (이전 나레이션 중지용)
	private static final Object LOCK = new Object();
	/**
	 * The thread allowed to keep playing; null when nothing is playing or after a stop.
	 */
	private static Thread playThread;
	/**
	 * The player for the clip now sounding, kept so stopCurrent can close it from another thread.
	 */
	private static AdvancedPlayer currentPlayer;

	private final List<Item> items = new ArrayList<>();

	public SmilNarrationPlayer() {
	}

	public void loadSmil(File smilFile) throws Exception {
		// Reloading replaces the earlier items instead of appending to them.
		items.clear();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and getLocalName; without it,
		// getLocalName returns null and childElement finds nothing.
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		// 외부 DTD/엔티티 로딩 금지 (네트워크 접근 없음)
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc;
		try (InputStream in = new FileInputStream(smilFile)) {
			doc = db.parse(in);
		}

		File baseDir = smilFile.getAbsoluteFile().getParentFile();

		// 문서 순서대로 모든 <par> (네임스페이스 무관)
		NodeList pars = doc.getElementsByTagNameNS("*", "par");
		for (int i = 0; i < pars.getLength(); i++) {
			Element par = (Element) pars.item(i);
			Element text = childElement(par, "text");
			Element audio = childElement(par, "audio");
			// A par without audio, or with an empty src, is skipped; a missing text element gives
			// an empty textSrc.
			if (audio == null) {
				continue;
			}
			String audioSrc = audio.getAttribute("src").trim();
			if (audioSrc.isEmpty()) {
				continue;
			}
			long begin = audio.hasAttribute("clipBegin") ? parseClock(audio.getAttribute("clipBegin")) : 0;
			// -1 marks a clip that runs to the end of its file.
			long end = audio.hasAttribute("clipEnd") ? parseClock(audio.getAttribute("clipEnd")) : -1;
			String textSrc = text != null ? text.getAttribute("src") : "";

			items.add(new Item(resolve(baseDir, audioSrc), begin, end, textSrc));
		}
		System.out.println("SMIL 로드: " + smilFile.getName() + " (" + items.size() + "개 구간)");
	}

	public List<Item> getItems() {
		// Returns the live list, so a later loadSmil call changes what callers hold.
		return items;
	}

	public void playNarration(List<Item> list) {
		// The copy keeps the playing sequence fixed even if the source list is cleared or
		// reloaded.
		final List<Item> seq = new ArrayList<>(list);
		synchronized (LOCK) {
			// Stopping and starting happen under one lock hold, so no other call can start a
			// thread in between.
			stopCurrent();
			Thread t = new Thread(() -> playAll(seq), "smil-narration");
			t.setDaemon(true);
			playThread = t;
			t.start();
		}
	}

	// 재생 중인 나레이션 중지 (LOCK 안에서 호출)
	private static void stopCurrent() {
		// playThread is cleared first, so isCurrent in the old thread is false from here on, even
		// before the thread sees the interrupt.
		Thread old = playThread;
		playThread = null;
		if (currentPlayer != null) {
			try { currentPlayer.close(); } catch (Exception ignored) {}
			currentPlayer = null;
		}
		if (old != null) {
			old.interrupt();
		}
	}

	private static boolean isCurrent() {
		synchronized (LOCK) {
			// Both tests are needed: a newer narration replaces playThread, and an interrupt marks
			// this thread as stopped.
			return playThread == Thread.currentThread() && !Thread.currentThread().isInterrupted();
		}
	}

	private static void playAll(List<Item> seq) {
		for (Item item : seq) {
			if (!isCurrent()) {
				return;
			}
			System.out.println("▶ 재생: " + item.audioFile().getName()
					+ " [" + item.clipBeginMs() + "ms ~ " + (item.clipEndMs() < 0 ? "끝" : item.clipEndMs() + "ms") + "] "
					+ item.textSrc());
			try {
				playClip(item);
			} catch (Exception e) {
				// After a stop, exceptions from the closed player end playback silently; other
				// failures are logged and the next clip is tried.
				if (!isCurrent()) {
					return; // 중지로 인한 예외
				}
				e.printStackTrace();
				System.out.println("⚠ 재생 실패: " + item.audioFile());
			}
		}
		synchronized (LOCK) {
			// Cleared only if no newer narration has taken over, so a finishing thread never
			// erases its successor.
			if (playThread == Thread.currentThread()) {
				playThread = null;
				System.out.println("■ 나레이션 종료");
			}
		}
	}

	private static void playClip(Item item) throws Exception {
		float msPerFrame = msPerFrame(item.audioFile());
		if (msPerFrame <= 0) {
			throw new IllegalStateException("MP3 프레임을 찾을 수 없음: " + item.audioFile());
		}
		// For 44100 Hz MPEG-1 Layer III, a frame is 1152 × 1000 / 44100 ≈ 26.12 ms, so clipBegin
		// 1500 ms gives frame 57 and clipEnd 3000 ms gives frame 115.
		int startFrame = Math.round(item.clipBeginMs() / msPerFrame);
		// A clip with no end uses Integer.MAX_VALUE, so the end limit is never reached before the
		// file runs out.
		int endFrame = item.clipEndMs() < 0 ? Integer.MAX_VALUE : Math.round(item.clipEndMs() / msPerFrame);
		// Empty or reversed ranges are skipped, including clips shorter than half a frame; for
		// example, 0 to 10 ms gives frames 0 to 0.
		if (endFrame <= startFrame) {
			return;
		}

		try (InputStream in = new FileInputStream(item.audioFile())) {
			AdvancedPlayer player = new AdvancedPlayer(in);
			// If a stop happened while the stream was being opened, the new player is closed
			// without playing.
			synchronized (LOCK) {
				if (playThread != Thread.currentThread()) {
					player.close();
					return;
				}
				currentPlayer = player;
			}
			try {
				player.play(startFrame, endFrame);
			} finally {
				// Cleared only if it is still this player, since stopCurrent may already have
				// replaced or cleared it.
				synchronized (LOCK) {
					if (currentPlayer == player) {
						currentPlayer = null;
					}
				}
				player.close();
			}
		}
	}

	// 첫 프레임 헤더로 프레임 길이(ms) 계산: 프레임당 샘플 수 / 샘플레이트
	private static float msPerFrame(File mp3) throws Exception {
		try (InputStream in = new FileInputStream(mp3)) {
			Bitstream bs = new Bitstream(in);
			try {
				Header h = bs.readFrame();
				// No frame, or no sample rate, gives -1, which playClip turns into an error.
				if (h == null || h.frequency() <= 0) {
					return -1;
				}
				int samples;
				if (h.layer() == 1) {
					samples = 384;
				} else if (h.layer() == 3 && h.version() != Header.MPEG1) {
					samples = 576; // MPEG2 / 2.5 Layer III
				} else {
					samples = 1152;
				}
				return samples * 1000f / h.frequency();
			} finally {
				bs.close();
			}
		}
	}

	private static Element childElement(Element parent, String localName) {
		// Only direct children are searched, and the first match by local name wins, whatever its
		// namespace.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	// SMIL 폴더 기준 상대 경로 해석 (%20 등 URL 인코딩 처리)
	private static File resolve(File baseDir, String src) {
		String path = src;
		// A fragment such as #t1 is dropped, since only the file itself is needed.
		int hash = path.indexOf('#');
		if (hash >= 0) {
			path = path.substring(0, hash);
		}
		try {
			URI uri = baseDir.toURI().resolve(path);
			// A URI with another scheme is not returned here and falls through to be joined as a
			// plain path.
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				return new File(uri);
			}
		} catch (IllegalArgumentException ignored) {
			// 공백 등 URI 로 쓸 수 없는 문자 -> 일반 경로로 처리
		}
		return new File(baseDir, path).toPath().normalize().toFile();
	}

	// SMIL 시간 값 -> ms : hh:mm:ss.fff, mm:ss.fff, 12.5s, 1500ms, 2min, 1h, 12.5(초)
	private static long parseClock(String value) {
		String v = value.trim().toLowerCase(Locale.ROOT);
		double ms;
		if (v.contains(":")) {
			// The -1 limit keeps empty trailing parts, so a value like 1: is rejected instead of
			// being read as 1 second.
			String[] parts = v.split(":", -1);
			if (parts.length > 3) {
				throw new IllegalArgumentException("잘못된 SMIL 시간 값: " + value);
			}
			double sec = 0;
			for (String p : parts) {
				// Each part is added in base 60 to the ones before it; for example, 0:01:02.5
				// gives (0×60+1)×60+2.5 = 62.5 s, which is 62500 ms.
				sec = sec * 60 + number(p, value);
			}
			ms = sec * 1000;
		} else if (v.endsWith("ms")) {
			ms = number(v.substring(0, v.length() - 2), value);
		} else if (v.endsWith("min")) {
			ms = number(v.substring(0, v.length() - 3), value) * 60000;
		} else if (v.endsWith("h")) {
			ms = number(v.substring(0, v.length() - 1), value) * 3600000;
		} else if (v.endsWith("s")) {
			ms = number(v.substring(0, v.length() - 1), value) * 1000;
		} else {
			// A bare number is read as seconds; for example, 12.5 gives 12500 ms.
			ms = number(v, value) * 1000;
		}
		return Math.round(ms);
	}

	private static double number(String s, String value) {
		String t = s.trim();
		// Only unsigned decimals pass, so signs, exponents and empty text throw; for example, ms
		// on its own leaves an empty number.
		if (!t.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
			throw new IllegalArgumentException("잘못된 SMIL 시간 값: " + value);
		}
		return Double.parseDouble(t);
	}
}
