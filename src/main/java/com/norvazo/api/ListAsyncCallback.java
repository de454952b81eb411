package com.norvazo.api;

import java.util.List;

/**
 * Parses one response into a header entity and a list of entities using the two templates, then
 * passes both to onResult.
 */
public abstract class ListAsyncCallback<ST extends SingleEntity, LT extends ListEntity>
        implements IAsyncCallback {

    /**
     * Шаблон заголовка ответа.
     * 
     * @see #onResult(SingleEntity, List)
     */
    private ST singleTemplate;

    /**
     * Шаблон элемента списка.
     * 
     * @see #onResult(SingleEntity, List)
     */
    private LT listTemplate;

    /**
     * Конструктор класса.<br/>
     * 
     * @param singleTemplate
     *            шаблон заголовка запроса. Через данный параметр в класс
     *            передается способ парсинга. <b>Параметр <em>не может</em>
     *            иметь значение null.</b>
     * @param listTemplate
     *            шаблон элемента списка запроса. Через данный параметр в класс
     *            передается способ парсинга элемента списка. <b>Параметр <em>не
     *            может</em> иметь значение null.</b>
     * 
     * @see #onResult(SingleEntity, List)
     * @see #onError(String, Throwable)
     * 
     */
    public ListAsyncCallback(final ST singleTemplate, final LT listTemplate) {
        // A null template is not rejected here. It shows up only in onResult, where the resulting
        // exception is reported through onError.
        this.singleTemplate = singleTemplate;
        this.listTemplate = listTemplate;
    }

    /**
     * Прослушиватель события окончания выполнения запроса.<br/>
     * 
     * <br/>
     * Данный метод реализует метод {@link IAsyncCallback#onResult(String)} и
     * выполняет парсинг запроса и вызов {@link #onResult(SingleEntity, List)} или
     * {@link #onError(String, Throwable)}.
     * 
     * @see IAsyncCallback#onResult(String)
     */
    public void onResult(final String result) {

        try {

            // The header and the list are both parsed from the same response text.
            ST single = (ST) singleTemplate.parseEntity(result);
            List<LT> list = (List<LT>) (List) listTemplate.parseList(result);
            // The subclass handler runs inside the try, so an exception it throws also reaches
            // onError labelled "parse error".
            onResult(single, list);

        } catch (final Exception e) {
            onError("parse error", e);
        }

    }

    /**
     * Прослушиватель события окончания выполнения запроса без ошибок.</br>
     * 
     * <br/>
     * Наследники должны реализовать этот метод и выполнить в нем все измнения
     * визуального спика запроса.
     * 
     * @param single
     *            Распарсеный объект зоголовка ответа. Объект является
     *            производным от {@link SingleEntity} и имеет реализованный
     *            метод {@link SingleEntity#parseEntity(String)}.
     * 
     * @param list
     *            Распарсеный список элементов запроса.
     * 
     * @see IAsyncCallback#onResult(String)
     * 
     */

    public abstract void onResult(ST single, List<LT> list);

    /**
     * Прослушиватель события окончания выполнения запроса в случае если он
     * окончился с ошибкой.<br/>
     * 
     * <br/>
     * Наследники должны реализовать этот метод и выполнить в нем все измнения
     * визуального спика запроса.
     * 
     * @see IAsyncCallback#onError(String, Throwable)
     */
    public abstract void onError(String errorText, Throwable e);

}
