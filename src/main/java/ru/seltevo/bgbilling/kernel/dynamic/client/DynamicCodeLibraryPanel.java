/*
 * A client tab that lists the dynamic classes implementing an interface typed into a field, opens
 * the source of one class (newly generated or stored) in an editor, and sends the edited text back
 * to the server to be saved and compiled. The chooser on the left raises the "new" and "edit"
 * actions with a GeneratorOptions as the event source. Those actions fetch text from
 * DynamicCodeService and hand the name and text to open, which sets className. The "compile"
 * action then works only on className and the current editor text, so a class must be opened
 * before compiling. It reports the compiler errors, or a success line, in the messages area.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;

/**
 * Вкладка динамического кода: слева - классы, реализующие заданный интерфейс
 * ({@link DynamicClassChooser}), справа - исходный текст открытого класса. Действия (их вызывает и
 * {@link DynamicClassChooser}, источник события - {@link GeneratorOptions}): "new" - открыть текст
 * нового класса, созданный сервером по параметрам; "edit" - открыть текст класса; "compile" -
 * сохранить текст открытого класса на сервере и скомпилировать его.
 */
public class DynamicCodeLibraryPanel
	extends BGTabPanel
{
	public static final String TAB_ID = "dynamic_library_panel";

	private final JTextField ifaceField = new JTextField( 30 );
	/**
	 * Классы интерфейса из поля; действия выбора (и создание класса) берут интерфейс из поля.
	 */
	private final DynamicClassChooser chooser = new DynamicClassChooser( false, DynamicClassChooser.MODE_LIST_WITH_NEW_CLASS_PANEL )
	{
		// Before every chooser action, including the "refresh" issued by setData, the interface
		// name is re-read from the field. Typing a new name and pressing Find therefore lists
		// classes for that name without any further wiring.
		@Override
		public void performAction( String key )
		{
			// Trimmed so that spaces typed around the name do not become part of the interface
			// name.
			setIfaceName( ifaceField.getText().trim() );
			super.performAction( key );
		}
	};
	private final JLabel classNameLabel = new JLabel( " " );
	private final JTextArea source = new JTextArea();
	/**
	 * Read-only output with 5 rows and 40 columns; it holds only the result of the last compile
	 * and is cleared by open.
	 */
	private final JTextArea messages = new JTextArea( 5, 40 );
	/**
	 * Имя открытого класса; null - класс не открыт.
	 */
	private String className;

	public DynamicCodeLibraryPanel()
	{
		super( TAB_ID, "Динамический код" );
	}

	@Override
	protected void jbInit()
	{
		setLayout( new BorderLayout() );
		ifaceField.setName( "iface" );
		source.setName( "source" );
		messages.setName( "messages" );
		source.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		messages.setEditable( false );

		JButton find = new JButton( "Найти" );
		find.setName( "find" );
		// Find only triggers a refresh; the interface name is picked up by the chooser override
		// above.
		find.addActionListener( e -> setData() );
		JPanel classes = new JPanel( new GridBagLayout() );
		classes.setBorder( new BGTitleBorder( " Классы " ) );
		classes.add( new JLabel( "Интерфейс:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		classes.add( ifaceField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		classes.add( find, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		classes.add( chooser, new GridBagConstraints( 0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JButton compile = new JButton( "Сохранить и скомпилировать" );
		compile.setName( "compile" );
		// Goes through the action registered under "compile" in initActions instead of calling the
		// service directly.
		compile.addActionListener( e -> performAction( "compile" ) );
		JPanel top = new JPanel( new BorderLayout() );
		top.add( classNameLabel, BorderLayout.CENTER );
		top.add( compile, BorderLayout.EAST );
		JPanel editor = new JPanel( new BorderLayout() );
		editor.setBorder( new BGTitleBorder( " Исходный текст " ) );
		editor.add( top, BorderLayout.NORTH );
		editor.add( new JScrollPane( source ), BorderLayout.CENTER );
		editor.add( new JScrollPane( messages ), BorderLayout.SOUTH );

		// Class list on the left and editor on the right, in a movable horizontal split.
		add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, classes, editor ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new DefaultAction( this, "new", "Новый класс" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				// The cast relies on the caller, the chooser, passing a GeneratorOptions as the
				// event source; any other source type fails here with ClassCastException.
				GeneratorOptions options = (GeneratorOptions)e.getSource();
				// The server returns the text of a new class built from the options. It is only
				// shown in the editor; nothing is stored until "compile" calls updateSource.
				open( options.getFullClassName(), getContext().getPort( DynamicCodeService.class ).generateCode( options ) );
			}
		};
		new DefaultAction( this, "edit", "Открыть класс" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				String name = ((GeneratorOptions)e.getSource()).getFullClassName();
				// Only the full class name from the options is used here; the stored source is
				// fetched by that name.
				open( name, getContext().getPort( DynamicCodeService.class ).getSource( name ) );
			}
		};
		new DefaultAction( this, "compile", "Скомпилировать" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				// Before the first open, className is null and there is nothing to save, so the
				// action stops with a BGMessageException.
				if( className == null )
				{
					throw new BGMessageException( "Класс не открыт" );
				}
				DynamicCodeService service = getContext().getPort( DynamicCodeService.class );
				// compile receives only the class name, so the editor text reaches the server only
				// through this call, and it must come first.
				service.updateSource( className, source.getText() );
				CompilationResult result = service.compile( className );
				// An empty error list means success; otherwise each error goes on its own line.
				messages.setText( result.getErrors().isEmpty() ? "Скомпилировано без ошибок" : String.join( "\n", result.getErrors() ) );
			}
		};
	}

	/**
	 * Replaces the current class name and the editor text together, so a later compile saves this
	 * text under this name. Old messages are cleared because they belong to the previously opened
	 * class.
	 */
	private void open( String name, String text )
	{
		className = name;
		classNameLabel.setText( name );
		source.setText( text );
		// Moves the caret back to the start so the editor shows the top of the file.
		source.setCaretPosition( 0 );
		messages.setText( "" );
	}

	/**
	 * Классы, реализующие введённый интерфейс.
	 */
	@Override
	public void setData()
	{
		// Reloads the class list through the chooser, whose override reads the interface name from
		// the field first.
		chooser.performAction( "refresh" );
	}
}
