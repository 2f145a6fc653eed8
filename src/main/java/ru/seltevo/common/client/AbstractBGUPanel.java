package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель с действиями. Действия и компоненты строятся один раз ({@link #build()}: {@link #initActions()},
 * затем {@link #jbInit()}, так что компоненты уже могут менять действия) - при первом вызове
 * действия или показе панели. Действия лежат в
 * ActionMap панели по ключам и вызываются {@link #performAction(String)}. Контекст задаётся панели
 * или берётся у ближайшей объемлющей панели, у которой он есть.
 */
public abstract class AbstractBGUPanel
	extends JPanel
{
	private Object context;
	/**
	 * Set to true before building, so a build() call made again from inside initActions() or
	 * jbInit() returns at once instead of recursing.
	 */
	private boolean built = false;

	/**
	 * Действие, которое может выбросить любое исключение.
	 */
	@FunctionalInterface
	public interface Call
	{
		void call()
			throws Exception;
	}

	/**
	 * Обработчик действия, который может выбросить любое исключение.
	 */
	@FunctionalInterface
	public interface ActionHandler
	{
		void handle( ActionEvent e )
			throws Exception;
	}

	public AbstractBGUPanel()
	{
		super();
	}

	public AbstractBGUPanel( LayoutManager layout )
	{
		super( layout );
	}

	public AbstractBGUPanel( LayoutManager layout, Object context )
	{
		super( layout );
		this.context = context;
	}

	/**
	 * Построение компонентов панели.
	 */
	protected void jbInit()
		throws Exception
	{
	}

	/**
	 * Создание действий панели.
	 */
	protected void initActions()
	{
	}

	/**
	 * Строит действия и компоненты панели, если они ещё не построены.
	 */
	public void build()
	{
		if( built )
		{
			return;
		}
		// The flag is set before the steps run. If jbInit() throws, the panel still counts as
		// built, and later calls do not retry.
		built = true;
		// Actions are created first, so jbInit() can bind buttons to actions that are already in
		// the ActionMap.
		initActions();
		try
		{
			jbInit();
		}
		catch( Exception e )
		{
			// The checked exception is wrapped because build() is called from addNotify() and
			// performAction(), and neither of them declares it.
			throw new IllegalStateException( e );
		}
	}

	@Override
	public void addNotify()
	{
		// Building before super.addNotify() means the components exist by the time the panel is
		// first displayed.
		build();
		super.addNotify();
	}

	/**
	 * Контекст панели или ближайшей объемлющей панели, у которой он задан; null - нет ни у одной.
	 */
	public Object getContext()
	{
		// The walk starts at this panel. Containers that are not AbstractBGUPanel are passed over
		// rather than ending the search, and panels with a null context are skipped too.
		for( Component component = this; component != null; component = component.getParent() )
		{
			if( component instanceof AbstractBGUPanel && ((AbstractBGUPanel)component).context != null )
			{
				return ((AbstractBGUPanel)component).context;
			}
		}
		return null;
	}

	public void setContext( Object context )
	{
		this.context = context;
	}

	/**
	 * Выполняет действие панели с ключом key; если такого действия нет, ничего не делает.
	 */
	public void performAction( String key )
	{
		performAction( this, key, key );
	}

	/**
	 * Выполняет действие панели с ключом key; source - источник события (null - панель), command -
	 * команда события.
	 */
	public void performAction( Object source, String key, String command )
	{
		// The panel is built here so that actions exist even when the panel has never been shown.
		// An unknown key is silently ignored.
		build();
		Action action = getActionMap().get( key );
		if( action != null )
		{
			action.actionPerformed( new ActionEvent( source != null ? source : this, ActionEvent.ACTION_PERFORMED, command ) );
		}
	}

	/**
	 * Просит объемлющую панель открыть эту (её действие "open").
	 */
	public void performActionOpen()
	{
		Action action = getParentAction( "open" );
		if( action != null )
		{
			action.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "open" ) );
		}
	}

	/**
	 * Действие с ключом key ближайшей объемлющей панели или null.
	 */
	public Action getParentAction( String key )
	{
		// getAncestorOfClass starts from the parent, so this panel's own action is never returned.
		AbstractBGUPanel parent = (AbstractBGUPanel)SwingUtilities.getAncestorOfClass( AbstractBGUPanel.class, this );
		if( parent == null )
		{
			return null;
		}
		// The parent is built first so that the actions made in its initActions() are present.
		parent.build();
		return parent.getActionMap().get( key );
	}

	/**
	 * Выполняет call; исключение показывается сообщением об ошибке.
	 */
	protected void tryCall( Call call )
	{
		try
		{
			call.call();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	/**
	 * Результат callable; при исключении оно показывается сообщением об ошибке, а результат - def.
	 */
	protected <T> T tryReturn( Callable<T> callable, T def )
	{
		try
		{
			return callable.call();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
			return def;
		}
	}

	/**
	 * Действие панели: регистрируется в ActionMap панели под ключом key; исключение
	 * {@link #actionPerformedImpl(ActionEvent)} показывается сообщением об ошибке.
	 */
	public static abstract class DefaultAction
		extends AbstractAction
	{
		private final AbstractBGUPanel panel;
		private final String key;

		public DefaultAction( AbstractBGUPanel panel, String key, String title )
		{
			super( title );
			this.panel = panel;
			this.key = key;
			// The action command is the same as the ActionMap key. Constructing the action
			// registers it, and a later action with the same key replaces this one.
			putValue( ACTION_COMMAND_KEY, key );
			panel.getActionMap().put( key, this );
		}

		public abstract void actionPerformedImpl( ActionEvent e )
			throws Exception;

		@Override
		public void actionPerformed( ActionEvent e )
		{
			try
			{
				actionPerformedImpl( e );
			}
			catch( Exception ex )
			{
				// The exception is shown to the user and not rethrown, so the event dispatch
				// carries on.
				ClientUtils.showErrorMessageDialog( ex );
			}
		}

		/**
		 * Действие с тем же ключом объемлющей панели или null.
		 */
		public Action getParentAction()
		{
			return panel.getParentAction( key );
		}
	}

	/**
	 * Действие с обработчиком.
	 */
	private static class HandlerAction
		extends DefaultAction
	{
		private final ActionHandler handler;

		HandlerAction( AbstractBGUPanel panel, String key, String title, ActionHandler handler )
		{
			super( panel, key, title );
			this.handler = handler;
		}

		@Override
		public void actionPerformedImpl( ActionEvent e )
			throws Exception
		{
			handler.handle( e );
		}
	}

	/**
	 * Обновление данных панели (ключ "refresh").
	 */
	public static class BGActionRefresh
		extends HandlerAction
	{
		public BGActionRefresh( AbstractBGUPanel panel, ActionHandler handler )
		{
			super( panel, "refresh", "Обновить", handler );
		}
	}

	/**
	 * Новая запись (ключ "new").
	 */
	public static class BGActionNew
		extends HandlerAction
	{
		public BGActionNew( AbstractBGUPanel panel, ActionHandler handler )
		{
			super( panel, "new", "Новый", handler );
		}
	}

	/**
	 * Редактирование записи (ключ "edit").
	 */
	public static class BGActionEdit
		extends HandlerAction
	{
		public BGActionEdit( AbstractBGUPanel panel, ActionHandler handler )
		{
			super( panel, "edit", "Редактировать", handler );
		}
	}

	/**
	 * Удаление записи (ключ "delete").
	 */
	public static class BGActionDelete
		extends HandlerAction
	{
		public BGActionDelete( AbstractBGUPanel panel, ActionHandler handler )
		{
			super( panel, "delete", "Удалить", handler );
		}
	}
}
