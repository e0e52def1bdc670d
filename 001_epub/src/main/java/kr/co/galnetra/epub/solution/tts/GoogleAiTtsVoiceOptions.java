/*
 * Holds a fixed list of voices and binds it to an SWT Combo. Each label shown in the combo is
 * mapped to its voice code through the combo's keyed data, and the selected code is read back the
 * same way. Reading the selection is routed onto the combo's UI thread. A null or disposed combo,
 * an empty label or a label with no stored code all fall back to "Kore".
 */
package kr.co.galnetra.epub.solution.tts;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;

public class GoogleAiTtsVoiceOptions {

	GoogleAiTtsVoiceOptions() {}

	public static class Voice {
		public final String code, label, gender, mood;
		public Voice(String code, String label, String gender, String mood) {
			this.code = code; this.label = label; this.gender = gender; this.mood = mood;
		}
	}

	/**
	 * Order matters: initVoiceCombo adds entries in this order and selects index 0, so the first
	 * entry is the default shown.
	 */
	private static final Voice[] VOICES = {
		new Voice("Kore",       "Kore – 차분한 남성 내레이션",         "M", "부드러운 중저음, 기본 내레이션용"),
		new Voice("Charon",     "Charon – 안정감 있는 남성",           "M", "믿음가는 기업/다큐 내레이션"),
		new Voice("Puck",       "Puck – 밝고 캐주얼 남성",             "M", "유튜브/캐주얼 영상에 어울림"),
		new Voice("Algenib",    "Algenib – 강한 프로모션 남성",        "M", "광고/오프닝용 에너제틱 톤"),
		new Voice("Rasalgethi", "Rasalgethi – 묵직한 저음 남성",      "M", "드라마틱/영화식 내레이션"),
		new Voice("Zephyr",     "Zephyr – 감성적인 남성",             "M", "잔잔하고 감성적인 콘텐츠"),
		new Voice("Achernar",   "Achernar – 친근한 여성 설명 톤",      "F", "따뜻하고 친근, 교육/설명용"),
		new Voice("Aoede",      "Aoede – 담백한 여성 내레이션",        "F", "팟캐스트/내레이션에 적합"),
		new Voice("Callirrhoe", "Callirrhoe – 전문 여성 아나운서",     "F", "비즈니스/발표/뉴스 스타일"),
		new Voice("Laomedeia",  "Laomedeia – 감성 여성 낭독",         "F", "에세이/오디오북용 감성 톤"),
		new Voice("Leda",       "Leda – 밝고 명랑한 여성",             "F", "캐주얼/광고/유튜브"),
		new Voice("Despina",    "Despina – 고객 안내 여성",            "F", "콜센터/서비스 안내 느낌"),
	};

	public static void initVoiceCombo(Combo combo) {
		combo.removeAll();
		for (Voice v : VOICES) {
			combo.add(v.label);
			combo.setData(v.label, v.code); // label → code 매핑 저장
		}
		if (VOICES.length > 0) combo.select(0); // 기본 Kore
	}

    public static String getSelectedVoiceCode(Combo combo) {
        if (combo == null || combo.isDisposed()) return "Kore";
        final String[] result = new String[1];
        Display display = combo.getDisplay();
        // SWT widgets may only be touched on their display's thread. When the caller is already on
        // it the read runs directly; otherwise syncExec blocks until the UI thread has run it, and
        // the one-element array carries the value out of the lambda.
        if (Display.getCurrent() == display) {
            result[0] = internalGet(combo);
        } else {
            display.syncExec(() -> result[0] = internalGet(combo));
        }
        return (result[0] != null && !result[0].isEmpty()) ? result[0] : "Kore";
    }

    private static String internalGet(Combo combo) {
        // The lookup key is the visible label, so it only resolves for labels added by
        // initVoiceCombo; typed or unknown text returns "Kore".
        String label = combo.getText();
        if (label == null || label.isEmpty()) return "Kore";
        Object code = combo.getData(label);
        return (code != null) ? code.toString() : "Kore";
    }

	// 외부 노출용 복사본
	public static Voice[] getVoices() { return VOICES.clone(); }
}
