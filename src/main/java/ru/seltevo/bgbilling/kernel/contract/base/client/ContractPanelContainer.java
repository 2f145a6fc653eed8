package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Место вкладки редактора договора: панель класса className (с конструктором от редактора)
 * создаётся при первом обращении к ней.
 */
public class ContractPanelContainer
	extends JPanel
{
	private final ContractEditor editor;
	private final String className;
	private ContractPanel panel;

	public ContractPanelContainer( ContractEditor editor, String className )
	{
		super( new BorderLayout() );
		this.editor = editor;
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	/**
	 * Панель вкладки; создаётся при первом вызове.
	 */
	public ContractPanel getPanel()
	{
		if( panel == null )
		{
			try
			{
				// The class must extend ContractPanel and have a public constructor taking
				// ContractEditor. A class that is not a subclass throws ClassCastException, which
				// is not wrapped below.
				panel = Class.forName( className ).asSubclass( ContractPanel.class ).getConstructor( ContractEditor.class ).newInstance( editor );
			}
			catch( ReflectiveOperationException e )
			{
				// panel stays null, so the next call tries again.
				throw new IllegalStateException( "Вкладка " + className + " не создаётся", e );
			}
			add( panel, BorderLayout.CENTER );
			revalidate();
		}
		return panel;
	}
}
