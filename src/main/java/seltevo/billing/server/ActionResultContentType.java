package seltevo.billing.server;

/**
 * Вид ответа действия (атрибут запроса "contentType"): binary - действие само записало ответ
 * (страницу), иначе ответ - XML-документ с результатом действия.
 */
public enum ActionResultContentType
{
	/**
	 * The constant name is the request value itself, so renaming it changes the text that is
	 * recognised.
	 */
	binary
}
