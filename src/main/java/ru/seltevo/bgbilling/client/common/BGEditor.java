package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Редактор из нескольких форм (панелей {@link BGUPanel}), из которых видна одна. Форма
 * открывается по своему имени ({@link #show(String)}) или просит открыть себя сама
 * ({@link BGUPanel#performActionOpen()}); действие формы "close" возвращает её к главной форме,
 * после чего редактор сообщает об изменении свойства "edit". Под формой - кнопки её действий:
 * с ключами "left.*" слева, "ok" и "close" справа.
 */
public class BGEditor
	extends BGUPanel
{
	private final CardLayout cards = new CardLayout();
	private final String mainForm;
	private final Map<String, BGUPanel> forms = new HashMap<>();
	private BGUPanel currentForm;

	/**
	 * @param mainForm имя главной формы
	 */
	public BGEditor( String mainForm )
	{
		this.mainForm = mainForm;
		setLayout( cards );
	}

	@Override
	protected void initActions()
	{
		new DefaultAction( this, "open", "Открыть" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
			{
				// The form is found by the source component's name, so that component must be
				// named after a registered form.
				show( ((Component)e.getSource()).getName() );
			}
		};
		new DefaultAction( this, "close", "Закрыть" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
			{
				show( mainForm );
				// The values false and true always differ, so "edit" fires on every close.
				firePropertyChange( "edit", false, true );
			}
		};
	}

	/**
	 * Добавляет форму под её именем (getName()).
	 */
	public void addForm( BGUPanel form )
	{
		// build runs before the action map is read, so actions that the form registers while
		// building get buttons.
		form.build();
		JPanel left = new JPanel();
		JPanel right = new JPanel();
		Object[] keys = form.getActionMap().keys();
		// keys() gives null when the map has no actions.
		for( Object key : keys != null ? keys : new Object[0] )
		{
			if( String.valueOf( key ).startsWith( "left." ) )
			{
				left.add( button( form.getActionMap().get( key ) ) );
			}
		}
		// ok always comes before close on the right.
		for( String key : new String[] { "ok", "close" } )
		{
			if( form.getActionMap().get( key ) != null )
			{
				right.add( button( form.getActionMap().get( key ) ) );
			}
		}

		JPanel card = new JPanel( new BorderLayout() );
		card.add( form, BorderLayout.CENTER );
		// A form without such actions gets no button row.
		if( left.getComponentCount() + right.getComponentCount() > 0 )
		{
			Box buttons = Box.createHorizontalBox();
			buttons.add( left );
			buttons.add( Box.createHorizontalGlue() );
			buttons.add( right );
			card.add( buttons, BorderLayout.SOUTH );
		}
		// The card and the form are registered under getName(); show(name) must use the same name,
		// and a form with a duplicate name replaces the earlier one in forms.
		add( card, form.getName() );
		forms.put( form.getName(), form );
		// The first added form is current until show is called, matching the card CardLayout shows
		// first.
		if( currentForm == null )
		{
			currentForm = form;
		}
	}

	private static JButton button( Action action )
	{
		JButton button = new JButton( action );
		button.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
		return button;
	}

	/**
	 * Открывает форму name.
	 */
	public void show( String name )
	{
		build();
		cards.show( this, name );
		// For an unknown name CardLayout keeps the current card, but currentForm becomes null.
		currentForm = forms.get( name );
	}

	/**
	 * Открытая форма.
	 */
	public JComponent getCurrentForm()
	{
		return currentForm;
	}
}
