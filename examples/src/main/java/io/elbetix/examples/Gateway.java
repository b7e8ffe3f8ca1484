package io.elbetix.examples;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The gateway's part that the examples share: a Spring context holding the given beans, through
 * which a resource is created so that its injection points and context callbacks are honoured.
 */
final class Gateway {

    private Gateway() {}

    static <T> T create(Class<T> resourceClass, Object... beans) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (int i = 0; i < beans.length; i++) {
            context.getBeanFactory().registerSingleton("bean" + i, beans[i]);
        }
        context.refresh();
        return context.getAutowireCapableBeanFactory().createBean(resourceClass);
    }
}
