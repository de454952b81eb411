package com.norvazo.api;

/**
 * Базовый элемент данных табильной схемы
 * 
 * @see SingleEntity
 * @see ListEntity
 * 
 */
public interface Entity {

}
