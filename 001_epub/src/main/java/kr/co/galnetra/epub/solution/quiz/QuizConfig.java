/*
 * Holds quiz questions as plain mutable data and checks them against fixed bounds. sample builds a
 * filled config with clamped counts, and isValid accepts the result.
 */
package kr.co.galnetra.epub.solution.quiz;

/**
 * 퀴즈 설정 모델. 외부(EPUB 처리, ZIP 생성 등)와 의존성 없음.
 * 1) 문제 수: 1~10
 * 2) 보기 수: 2~6
 * 3) 문제 제목 / 보기 문자열 / 정답 index(1-base)
 */
public class QuizConfig {
    // 허용 범위
    public static final int MIN_QUESTIONS = 1;
    public static final int MAX_QUESTIONS = 10;
    public static final int MIN_CHOICES   = 2;  // ★ 보기 최소 2
    public static final int MAX_CHOICES   = 6;  // ★ 보기 최대 6

    public static class Question {
        public String title = "문제"; // 문제 제목(문자열)
        public java.util.List<String> choices = new java.util.ArrayList<>(); // 보기 문자열
        /**
         * correct counts from 1, so it must lie between 1 and choices.size(); the default of 1
         * passes only once a choice exists.
         */
        public int correct = 1; // 정답(1-base)
    }

    /**
     * Only the reference is final; the list contents stay mutable.
     */
    public final java.util.List<Question> questions = new java.util.ArrayList<>();

    public boolean isValid() {
        if (questions.size() < MIN_QUESTIONS || questions.size() > MAX_QUESTIONS) return false;
        for (Question q : questions) {
            if (q.title == null || q.title.isBlank()) return false;
            if (q.choices.size() < MIN_CHOICES || q.choices.size() > MAX_CHOICES) return false;
            for (String c : q.choices) if (c == null || c.isBlank()) return false;
            if (q.correct < 1 || q.correct > q.choices.size()) return false;
        }
        return true;
    }

    /** 샘플 생성기 */
    public static QuizConfig sample(int nQuestions, int nChoices) {
        QuizConfig cfg = new QuizConfig();
        // Counts are clamped, not rejected: sample(0, 9) builds 1 question with 6 choices.
        nQuestions = Math.max(MIN_QUESTIONS, Math.min(MAX_QUESTIONS, nQuestions));
        nChoices   = Math.max(MIN_CHOICES,   Math.min(MAX_CHOICES,   nChoices));
        for (int i = 1; i <= nQuestions; i++) {
            Question q = new Question();
            q.title = "문제 " + i;
            for (int j = 1; j <= nChoices; j++) q.choices.add("보기 " + j);
            // The correct answer is choice 3, or choice 2 when only two exist, so it stays within
            // range.
            q.correct = Math.min(3, nChoices);
            cfg.questions.add(q);
        }
        return cfg;
    }
}
