package kr.co.galnetra.epub.solution.providers;

// 템플릿 이름(String[]) 목록: 한 단계 트리
public class TemplateTreeContentProvider extends EpubListContentProvider {
}
