package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.annotation.PostConstruct;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.CommandManager;

/**
 * 명령 매개변수 형식 "integer" 를 정의한다: gotohighlight 명령의 line/column 은 Integer 로 넘어오고
 * (EpubCheckResultPart) 핸들러는 int 로 받는다 (GotoAndHighlightHandler).
 */
public class CommandParameterTypeAddon {
	public static final String INTEGER_TYPE = "kr.co.galnetra.epub.solution.parametertype.integer";

	@PostConstruct
	void defineParameterTypes(CommandManager commandManager) {
		commandManager.getParameterType(INTEGER_TYPE).define(Integer.class.getName(), new AbstractParameterValueConverter() {
			@Override
			public Object convertToObject(String value) {
				return Integer.valueOf(value);
			}

			@Override
			public String convertToString(Object value) {
				return String.valueOf(value);
			}
		});
	}
}
