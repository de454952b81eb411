package com.norvazo.api;

/**
 * @see IAsyncCallback
 */
public abstract class SingleAsyncCallback<T extends SingleEntity> implements
        IAsyncCallback {

    /**
     * Шаблон данных запроса этого класса.<br/>
     * 
     * <br/>
     * Данное поле используется в методе парсинга запроса.
     * 
     * @see #onResult(SingleEntity)
     */
    private T singleEntityTemplate;

    /**
     * Создает экземпляр класса.<br/>
     * 
     * <br/>
     * Через данный параметр определяется способ парсинга шаблона запроса.
     * 
     * @param singleEntityTemplate
     *            шаблон запроса. <b>Значение <em>не может</em> быть
     *            <code>null</code>.</b>
     */
    public SingleAsyncCallback(final T singleEntityTemplate) {
        this.singleEntityTemplate = singleEntityTemplate;
    }

    /**
     * {@inheritDoc}
     * 
     * @see IAsyncCallback#onResult(String)
     */
    @SuppressWarnings("unchecked")
    public void onResult(final String result) {

        try {
            // A null template or malformed text ends up in onError instead of being thrown to the
            // caller.
            T single = (T) singleEntityTemplate.parseEntity(result);
            // The subclass handler is inside the try, so its own exceptions are also reported as
            // "Parse error".
            onResult(single);
        } catch (final Exception e) {
            onError("Parse error", e);
        }

    }

    public abstract void onResult(T result);

    /**
     * {@inheritDoc}
     * 
     * @see IAsyncCallback#onError(String, Throwable)
     */
    public abstract void onError(String errorText, Throwable e);

}
