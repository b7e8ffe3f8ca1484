package io.elbetix.el;

import io.reactivex.rxjava3.core.Maybe;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Stand-in for the gateway's EL engine: evaluates templates such as {@code {#registryHost}} with
 * Spring Expression against its template context's variables.
 */
public class TemplateEngine {

    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private final ExpressionParser parser = new SpelExpressionParser();
    private final EvaluationContext templateContext = new StandardEvaluationContext();

    public EvaluationContext getTemplateContext() {
        return templateContext;
    }

    public <T> Maybe<T> eval(String expression, Class<T> type) {
        return Maybe.fromCallable(() -> parser.parseExpression(expression, TEMPLATE).getValue(templateContext, type));
    }
}
