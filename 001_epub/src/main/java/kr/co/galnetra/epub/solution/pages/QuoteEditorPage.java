/*
 * Builds an SWT quote browser with three panes: a category list, a searchable table of numbered
 * quotes, and a detail pane with copy, random and close buttons. createControls loads a JSON
 * resource into quotesMap and then builds the panes from left to right. Picking a category
 * rebuilds allQuotes and the table, typing in the search box filters allQuotes, and picking a row
 * shows that quote and passes it to the callback. Because the handlers share quotesMap, allQuotes,
 * quoteText and shell, createControls must run first, and setQuoteSelectCallback must be called
 * before any row is picked.
 */
package kr.co.galnetra.epub.solution.pages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.providers.TableLabelProvider;
import kr.co.galnetra.epub.solution.ui.QuoteItem;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class QuoteEditorPage {
    private TreeViewer treeViewer;
    private TableViewer tableViewer;
    private Color backgroundColor;
    private Text quoteText;
    /**
     * Maps each category name to its quotes. It is parsed once in createControls, read by the
     * random button, and cleared when the sash is disposed.
     */
    private Map<String, List<String>> quotesMap;
    private QuoteSelectedCallback quoteSelectedCallback;
    private boolean sortAscending = true;
	private Text searchText;
	/**
	 * Holds the unfiltered rows of the current category. applyFilter always starts from this list
	 * rather than from the rows the table shows, so emptying the search box brings every row back.
	 */
	private List<QuoteItem> allQuotes = new ArrayList<>();
	/**
	 * The window that contains the parent composite; the 확인 button disposes it.
	 */
	Shell shell;
    
	/**
	 * The injection framework calls this after construction and passes in the parent composite.
	 */
	@PostConstruct
    public void createControls(Composite parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Parent composite cannot be null");
        }
        
        shell = parent.getShell();
        
        parent.setLayout(new FillLayout());

        backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
        SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The data is loaded before the tree is built because the tree uses the map itself as its
        // input.
        quotesMap = getQuotesData();
        createLeftTreeViewer(sashForm, quotesMap);
        createRightForm(sashForm);
        // The SashForm orders its children by creation order, so these three calls give the three
        // panes that match the three weights below.
        selectQuoteView(sashForm);

        // The weights are relative. They add up to 100, so the category list gets about 18% of the
        // width.
        sashForm.setWeights(new int[] {18, 38, 44});

        sashForm.addDisposeListener(e -> {
            quotesMap.clear();
        });
    }

    private void createLeftTreeViewer(Composite parent, Map<String, List<String>> quotesMap) {
        treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
        
        // Gives a flat list whose elements are the map's keys. Because hasChildren returns false,
        // no row can be expanded. The key order follows HashMap iteration, not the order in the
        // file.
        treeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof Map) {
                    return ((Map<?, ?>) inputElement).keySet().toArray();
                }
                return new Object[0];
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return null;
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });

        treeViewer.setLabelProvider(new LabelProvider());
        treeViewer.setInput(quotesMap);

        treeViewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            if (!selection.isEmpty()) {
            	// The tree elements are the map's String keys, so the first selected element is a
            	// category name.
            	String category = (String) selection.getFirstElement();
            	updateTable(category);
            }
        });
    }
    
    private void createRightForm(Composite parent) {
    	parent.setLayout(new GridLayout(1, false));
    	Composite container = new Composite(parent, SWT.NONE);
    	container.setLayout(new GridLayout(1, false));
    	

    	searchText = new Text(container, SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL | SWT.BORDER);
    	searchText.setMessage("명언 검색...");
    	searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    	// Any change to the text, including the cancel icon clearing it, filters the table again.
    	searchText.addModifyListener(e -> applyFilter());
    	
    	tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
    	Table table = tableViewer.getTable();
    	table.setHeaderVisible(true);
    	table.setLinesVisible(true);
    	table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	table.setHeaderBackground(backgroundColor);
    	
    	tableViewer.setContentProvider(ArrayContentProvider.getInstance());
    	tableViewer.setLabelProvider(new TableLabelProvider());
    	
    	// columns and widths are parallel arrays, so entries at the same index describe one
    	// column.
    	String[] columns = {"No", "명언"};
    	int[] widths = {50, 350};
    	
    	for (int i = 0; i < columns.length; i++) {
    		final TableColumn column = new TableColumn(table, SWT.NONE);
    		column.setText(columns[i]);
    		column.setWidth(widths[i]);
    		column.setResizable(false);
    		column.setMoveable(false);
    	}
    	
    	// Before any category is chosen, the table shows the "happiness" category. If that key is
    	// absent, the table starts empty. This call reads and parses the resource again.
    	List<String> quotes = getQuotesByCategory("happiness");
    	allQuotes = new ArrayList<>();
    	// Row numbers start at 1, so the third quote gets No 3.
    	for(int i = 0; i<quotes.size(); i ++) {
    		allQuotes.add(new QuoteItem(i+1, quotes.get(i)));
    	}
    	tableViewer.setInput(allQuotes);
    	
    	tableViewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            if (!selection.isEmpty()) {
            	Object selected = selection.getFirstElement();
            	
            	if(selected instanceof QuoteItem) {
            		QuoteItem quoteItem = (QuoteItem) selected;
            		System.out.println("Row 클릭됨 - Quote: " + quoteItem.getQuote());
                	// quoteText is only created later in selectQuoteView, but this listener runs
                	// only when a row is selected, and by then quoteText exists.
                	quoteText.setText(quoteItem.getQuote());
                	quoteSelectedCallback.onQuoteSelected(quoteItem.getQuote());
            	}
            }
        });
    	
    }

    private void selectQuoteView(Composite parent) {
    	// 우측 컨테이너
    	Composite container = new Composite(parent, SWT.NONE);
    	container.setLayout(new GridLayout(1, false));
    	
    	SashForm sashForm = new SashForm(container, SWT.VERTICAL);
    	sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	
    	// 상단 "명언" 제목 Composite
    	Composite header = new Composite(sashForm, SWT.NONE);
    	header.setLayout(new FillLayout());

    	Label headerText = new Label(header, SWT.WRAP);
    	headerText.setText("명언");
    	// Changes the height and style of each font data entry, then builds a new 14-point bold
    	// Font from them.
    	FontData[] fontData = headerText.getFont().getFontData();
    	for (FontData fd : fontData) {
    		fd.setHeight(14);
    		fd.setStyle(SWT.BOLD);
    	}
    	Font boldFont = new Font(Display.getCurrent(), fontData);
    	headerText.setFont(boldFont);

    	// This code creates the font, so it disposes it together with the label.
    	headerText.addDisposeListener(e -> boldFont.dispose());
    	
    	Composite top = new Composite(sashForm, SWT.NONE);
    	top.setLayout(new FillLayout());
    	
    	quoteText = new Text(top, SWT.BORDER | SWT.MULTI | SWT.WRAP);
    	GridData quoteData = new GridData(SWT.FILL, SWT.FILL, true, true);
    	quoteData.widthHint = 600;
    	quoteText.setLayoutData(quoteData);
    	
    	// 하단 버튼 컨테이너
    	Composite bottom = new Composite(sashForm, SWT.NONE);
    	bottom.setLayout(new FillLayout());

    	// 버튼 컨테이너
    	Composite buttonComposite = new Composite(bottom, SWT.NONE);
    	buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    	RowLayout rowLayout = new RowLayout();
    	rowLayout.spacing = 10; // 버튼 간격
    	rowLayout.center = true; // 세로 중앙 정렬
    	buttonComposite.setLayout(rowLayout);
        
        // 버튼 1: 명언복사
        Button copyBtn = new Button(buttonComposite, SWT.PUSH);
    	copyBtn.setText("명언복사");
    	copyBtn.addListener(SWT.Selection, e -> {
    		// An empty detail text is not copied.
    		if(!quoteText.getText().isEmpty()) {
    			copyQuote(quoteText.getText());
    		}
    	});

        Button randomBtn = new Button(buttonComposite, SWT.PUSH);
        randomBtn.setText("랜덤");
        randomBtn.addListener(SWT.Selection, e -> {
            // Picks from the whole map, not only from the category shown in the table.
            String randomQuote = QuoteEditorPage.getRandomQuote(quotesMap);
            // The result is null when the map is empty or the chosen category has no quotes. In
            // that case the text stays unchanged.
            if (randomQuote == null) {
                return;
            }
            quoteText.setText(randomQuote);
            // A random quote is shown and copied in one step, while the copy button copies
            // whatever is in the text box.
            if(!randomQuote.isEmpty()) {
            	copyQuote(randomQuote);
            }
        });

        Button confirmBtn = new Button(buttonComposite, SWT.PUSH);
        confirmBtn.setText("확인");
        confirmBtn.addListener(SWT.Selection, e -> {
        	// Closes the whole window, not just this pane.
        	shell.dispose();
        });
        
        // The vertical weights add up to 100, giving the title 4%, the text 26% and the buttons
        // 70%.
        sashForm.setWeights(new int[] {4, 26, 70} );
    }

    /**
     * Numbering starts again at 1 for the new category. allQuotes is replaced, so later searches
     * filter this category. The table shows the full list, and any text already in the search box
     * applies only when that text next changes.
     */
    private void updateTable(String category) {
        List<String> quotes = getQuotesByCategory(category);
        List<QuoteItem> items = new ArrayList<>();
        for (int i = 0; i < quotes.size(); i++) {
        	items.add(new QuoteItem(i + 1, quotes.get(i)));
        }
        allQuotes = items;
        tableViewer.setInput(items);
    }

    /**
     * Reads the classpath resource as UTF-8 and expects an object whose values are arrays of
     * strings. For example, {"love":["a","b"]} gives the key love mapped to a two-item list. A
     * missing file returns an empty map. A parse or type error is printed, and the map keeps only
     * the categories added before the error.
     */
    private Map<String, List<String>> getQuotesData() {
        Map<String, List<String>> quotesMap = new HashMap<>();
        try (InputStream in = getClass().getResourceAsStream("/resources/quotes.json")) {
            if (in == null) {
            	System.err.println("quotes.json not found");
                return quotesMap;
            }

            String jsonData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            
            JsonObject obj = JsonParser.parseString(jsonData).getAsJsonObject();
            
            for (String key : obj.keySet()) {
                JsonArray arr = obj.getAsJsonArray(key);
                List<String> quotes = new ArrayList<>();
                
                for(JsonElement el : arr) {
                	quotes.add(el.getAsString());
                }
                
                quotesMap.put(key, quotes);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return quotesMap;
    }

    private List<String> getQuotesCategory(Map<String, List<String>> quotesMap) {
    	List<String> categories = new ArrayList<>(quotesMap.keySet());
    	
    	for(String category : categories) {
    		System.out.println("카테고리: " + category);
    	}
    	
    	return categories;
    }

    /**
     * Parses the resource again on every call. An unknown category gives an empty, unmodifiable
     * list.
     */
    public List<String> getQuotesByCategory(String category) {
        Map<String, List<String>> quotesMap = getQuotesData();
        return quotesMap.getOrDefault(category, Collections.emptyList());
    }
    
    private void copyQuote(String selectedText) {
    	// The clipboard is created and disposed for each copy. Each content object is paired with
    	// the transfer at the same index.
    	Clipboard clipboard = new Clipboard(Display.getCurrent());
    	clipboard.setContents(new Object[] { selectedText }, new Transfer[] { TextTransfer.getInstance() });
    	clipboard.dispose();
    }
    
    /**
     * First a category is chosen uniformly, then a quote within it, so quotes in small categories
     * come up more often. For example, with category A holding 1 quote and B holding 9, A's quote
     * has a 1/2 chance and each quote in B has a 1/18 chance.
     */
    public static String getRandomQuote(Map<String, List<String>> quotesMap) {
        if (quotesMap == null || quotesMap.isEmpty()) {
            return null;
        }

        // 1. 카테고리 랜덤 선택
        List<String> categories = new ArrayList<>(quotesMap.keySet());
        Random random = new Random();
        String randomCategory = categories.get(random.nextInt(categories.size()));

        // 2. 해당 카테고리의 명언 리스트에서 랜덤 선택
        List<String> quotes = quotesMap.get(randomCategory);
        if (quotes == null || quotes.isEmpty()) {
            return null;
        }

        String randomQuote = quotes.get(random.nextInt(quotes.size()));
        return randomQuote;
    }
    
    /**
     * Lets the caller receive the text of each quote picked in the table.
     */
    public interface QuoteSelectedCallback {
        void onQuoteSelected(String quote);
    }
    
    public void setQuoteSelectCallback(QuoteSelectedCallback callback) {
        this.quoteSelectedCallback = callback;
    }
    
    /**
     * Matches substrings without regard to case. An empty keyword matches every item, because
     * contains("") is true. Filtered rows keep their original No, so a match may show No 7 as its
     * first row.
     */
    private void applyFilter() {
    	String keyword = searchText.getText().trim().toLowerCase();
    	
    	List<QuoteItem> filtered = allQuotes.stream()
    			.filter(quote -> quote.getQuote().toLowerCase().contains(keyword))
    			.collect(Collectors.toList());
    	
    	tableViewer.setInput(filtered);
    }
}
