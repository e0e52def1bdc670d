package kr.co.galnetra.epub.solution.wcag.model;

// WCAG 검사 규칙 하나가 찾은 이슈 (결과 뷰의 한 줄, PDF 보고서의 한 행)
public class WcagIssue {

    public enum Status { FAIL, WARN, PASS }

    public Status status;
    public int severity;       // 100: 필수 수정, 50: 권장
    public String category;    // 영역 (이미지, 언어, 구조 ...)
    public String wcagCode;    // 기준 (예: WCAG 1.1.1)
    public String summary;     // 요약
    public String file;        // 프로젝트 기준 파일 경로
    public String target;      // 대상 (#id 또는 태그명, manifest href)
    public String anchorId;    // 편집기에서 이동할 요소 id
    public String snippet;     // 요소 주변 글
    public String guide;       // 수정 가이드
}
