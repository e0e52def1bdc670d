package kr.co.galnetra.epub.solution.wcag.model;

// 보고서 종류: 무료(요약, 상위 이슈) / 유료(전체 상세)
public enum WcagType {
    FREE, PAID;

    public boolean isPaid() {
        return this == PAID;
    }
}
