package kr.co.galnetra.epub.solution.providers;

// 템플릿 항목(List<TemplateItem>) 목록: 한 단계 트리
public class TemplateTreeItemContentProvider extends EpubListContentProvider {
}
