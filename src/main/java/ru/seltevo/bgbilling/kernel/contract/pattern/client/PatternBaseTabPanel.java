package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;

/**
 * Вкладка редактора шаблона договора: строит свои компоненты ({@link #jbInit()}) один раз -
 * {@link #build()} или при показе, показывает данные шаблона и дописывает свои в запрос
 * сохранения шаблона.
 */
public abstract class PatternBaseTabPanel
	extends BGPanel
{
	/**
	 * Set once and never cleared, so jbInit runs at most once.
	 */
	private boolean built = false;

	/**
	 * Строит компоненты вкладки, если они ещё не построены; ошибка показывается сообщением.
	 */
	public void build()
	{
		if( built )
		{
			return;
		}
		// Set before jbInit, so a failing jbInit is not retried on the next show and the tab may
		// stay partly built.
		built = true;
		try
		{
			jbInit();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	@Override
	public void addNotify()
	{
		// Builds before super.addNotify, so components exist before the panel becomes displayable.
		build();
		super.addNotify();
	}

	/**
	 * Построение компонентов вкладки.
	 */
	protected abstract void jbInit()
		throws Exception;

	/**
	 * Справочники редактора шаблонов (группы тарифов, скрипты).
	 */
	public abstract void setData( PatternData patternData );

	/**
	 * Показывает данные шаблона: его элемент из ответа сервера.
	 */
	public abstract void setPatternData( Element pattern );

	/**
	 * Сбрасывает данные вкладки (новый шаблон).
	 */
	public abstract void resetData();

	/**
	 * Дописывает данные вкладки в запрос сохранения шаблона.
	 *
	 * @return false - данные неверны, шаблон не сохраняется
	 */
	public abstract boolean setRequestData( Request request )
		throws Exception;
}
