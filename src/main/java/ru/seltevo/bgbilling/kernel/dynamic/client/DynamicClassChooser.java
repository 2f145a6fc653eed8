/*
 * A Swing panel for picking, creating and opening for editing dynamic classes that implement a
 * chosen interface. The mode fixed in the constructor decides what jbInit lays out: a read-only
 * field with select, add and edit buttons, a list, or a list with add and edit buttons. refresh
 * asks DynamicCodeService for the classes of ifaceName and of each additional interface and stores
 * them in the shared classes list, which the visible list and the selection dialog both read.
 * Buttons and double clicks go through performAction to the named actions registered in
 * initActions, which hand generation, compilation and editing to a DynamicCodeLibraryPanel tab.
 * The interface, import and superclass setters should be called before a class is created, because
 * the NEW_CLASS action reads them then.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

/**
 * Панель выбора динамического класса.
 *
 * позволяет создавать и редактировать классы,
 * также позволяет получить список классов, реализующих заданный интерфейс, и выбрать нужный
 */
public class DynamicClassChooser
	extends BGUPanel
{
	/**
	 * Режим виджета в виде поля с кнопками выбора, создания и редактирования класса.
	 */
	public static final int MODE_FIELD = 0;
	/**
	 * Режим виджета в виде списка классов.
	 */
	public static final int MODE_LIST = 1;
	/**
	 * Режим виджета в виде списка классов с кнопками создания и редактирования класса.
	 */
	public static final int MODE_LIST_WITH_NEW_CLASS_PANEL = 2;

	/**
	 * Placeholder row that refresh puts at the head of the list in list modes. Double-clicking it
	 * asks for a name, and getSelectedClass reports it as null.
	 */
	private static final String CREATE_NEW_CLASS = "<< Создать новый класс >>";

	/**
	 * Each icon name is also the button's action command, which the listener in
	 * buildEditClassPanel uses to pick what to do.
	 */
	private static final String ICON_ITEM_EDIT = "item_edit";
	private static final String ICON_ITEM_ADD = "item_add";
	private static final String ICON_ITEM_SELECT = "item_properties";

	/**
	 * Action names registered in initActions and invoked through performAction.
	 */
	public final static String EDIT_CLASS = "edit_class";
	public final static String NEW_CLASS = "new_class";
	public final static String SELECT_CLASS = "select_class";

	/**
	 * Placeholder row added when dummy is set. getSelectedClass reports it as null.
	 */
	private static final String EMPTY_ELEMENT = "---";

	/**
	 * Set only in the constructor. Most methods check it to decide between the list and the field.
	 */
	private int mode = MODE_FIELD;

	private boolean dummy = false;	//	задаёт режим добавления эмпти-элемента в список
	private boolean newClass = true;	//	задаёт режим добавления пункта для создания нового класса
	/**
	 * Matters only when additionalIfaces is non-empty. In that case a new class implements
	 * ifaceName plus all the additional interfaces.
	 */
	private boolean newClassWithAdditionalIfaces = false;

	/**
	 * Filled by the input prompt, the new-class dialog or the setter, and read by the NEW_CLASS
	 * action, which rejects a blank value.
	 */
	private String newClassName = null;

	private String ifaceName; // Интерфейс, который должен быть у классов

	private List<String> additionalIfaces = new ArrayList<>();

	private String extendsClassName;

	/**
	 * This set and derivingIfaces are passed as they are into GeneratorOptions when a class is
	 * created, and either may still be null.
	 */
	private Set<String> defaultImports;
	private Set<String> derivingIfaces;

	private BGUList<DynamicClass> classNamesList = new BGUList<DynamicClass>();
	private ClassNameField classNameField = new ClassNameField();
	private SelectDynamicClass selectDynamicClass = null;

	/**
	 * Replaced on every refresh. In list modes it also holds the placeholder rows, because the
	 * same list object is handed to the visible list.
	 */
	private List<DynamicClass> classes = new ArrayList<DynamicClass>();


	public DynamicClassChooser(boolean dummy) {
		// Defaults to the field layout.
		this(dummy, MODE_FIELD);
	}
	/**
	 * Конструктор
	 * @param dummy - задаёт режим добавления эмпти-элемента в список
	 * @param mode - режим виджета
	 */
	public DynamicClassChooser(boolean dummy, int mode)
	{
		// Kernel context with zero numeric arguments. refresh later queries the service through a
		// context passed to it.
		super(new ClientContext("kernel", 0, 0, ""));

		this.mode = mode;
		this.dummy = dummy;
		// Single selection keeps getSelectedValue unambiguous for the double-click and
		// getSelectedClass.
		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
			classNamesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			classNamesList.setToolTipText("Используйте двойной клик для создания/редактирования класса");
		}
		build();
	}

	/**
	 * Позволяет назначить обработчика выбора нового элемента в DynamicClassChooser.
	 * @param handler обработчик события. Если {@code null}, он обнуляется.
	 */
	public void setSelectHandler(SelectDynamicClass handler)
	{
		this.selectDynamicClass = handler;
	}

	/**
	 * Вызов события выбора нового элемента.
	 * @param dynamicClass выбранный элемент.
	 */
	public void onSelectDynamicClass(DynamicClass dynamicClass)
	{
		// Does nothing when no handler is set. Exceptions from the handler go through tryCall
		// instead of reaching the caller.
		Optional.ofNullable(selectDynamicClass)
				.ifPresent(handler -> tryCall(() -> handler.on(dynamicClass, ifaceName)));
	}

	@Override
	protected void jbInit()
	{
		this.setLayout(new GridBagLayout());

		// A mode value other than the three constants lays out nothing.
		if (mode == MODE_LIST) {
			buildListMode(mode);
		} else if (mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
			buildListMode(mode);
			buildEditClassPanel();
		} else if (mode == MODE_FIELD) {
			buildEditClassPanel();
		}
	}

	private void buildListMode(int mode)
	{
		classNamesList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click acts. The first click of it has already selected the row
				// that getSelectedValue reads.
				if (e.getClickCount() == 2) {
					final DynamicClass dynamicClass = classNamesList.getSelectedValue();
					if (dynamicClass == null)
						return;
					// A cancelled input dialog yields null, and a blank name is ignored, so
					// NEW_CLASS runs only for a non-blank name.
					if (CREATE_NEW_CLASS.equals(dynamicClass.getClassName())) {
						JLabel lbl = new JLabel("Введите имя нового класса");
						lbl.setPreferredSize(new Dimension(500, 20));
						newClassName = JOptionPane.showInputDialog(JOptionPane.getRootFrame(), lbl, "Запрос",
								JOptionPane.QUESTION_MESSAGE);
						if (Utils.notBlankString(newClassName))
							performAction(NEW_CLASS);
					} else {
						performAction(EDIT_CLASS);
					}
				}
			}
		});
		JScrollPane sp = new JScrollPane(this.classNamesList);
		// The list goes in row 1. With the new-class panel it spans two columns so it sits under
		// the add and edit buttons in columns 0 and 1 of row 0.
		this.add(sp, new GridBagConstraints(0, 1, mode == MODE_LIST ? 1 : 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
	}

	private void buildEditClassPanel()
	{
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (ICON_ITEM_ADD.equals(ae.getActionCommand())) {
					// The dialog's constructor clears newClassName, and the text box starts with
					// the prefix, or empty when no prefix is set.
					new NewClassNameDialog("Новый класс", Utils.maskBlank(newClassPrefix, "")).open();
				} else if (ICON_ITEM_EDIT.equals(ae.getActionCommand())) {
					performAction(EDIT_CLASS);
				} else if (ICON_ITEM_SELECT.equals(ae.getActionCommand())) {
					performAction(SELECT_CLASS);
				}
			}
		};

		// The select button is built in every mode but added only in field mode.
		CCButton selectClassButton = new CCButton(ICON_ITEM_SELECT, "Выбрать класс", listener);
		selectClassButton.setBorderPainted(false);
		CCButton addNewClassButton = new CCButton(ICON_ITEM_ADD, "Создать новый класс", listener);
		addNewClassButton.setBorderPainted(false);
		CCButton editClassButton = new CCButton(ICON_ITEM_EDIT, "Редактировать выбранный класс", listener);
		editClassButton.setBorderPainted(false);

		if (mode == MODE_FIELD) {
			// gridx -1 is GridBagConstraints.RELATIVE, so the field and the three buttons line up
			// on row 0 in add order. Only the field has weightx, so it takes the extra width.
			this.add(classNameField, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
			this.add(selectClassButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
			this.add(addNewClassButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			this.add(editClassButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		} else {
			// In the list-with-panel layout the two buttons sit at the left of row 0, above the
			// list.
			this.add(addNewClassButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
					, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
			this.add(editClassButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
					, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		}
	}

	@Override
	protected void initActions()
	{
		// Refreshes with this panel's own context.
		new AbstractBGUPanel.BGActionRefresh(this, e -> this.refresh((ClientContext)getContext()));

		new AbstractBGUPanel.DefaultAction(this, NEW_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e)
					throws Exception
			{
				// Checks that the name is not blank, then asks the service whether a class of that
				// name already exists. Either failure stops the action with a message.
				if (!Utils.notBlankString(newClassName))
					throw new BGMessageException("Введите название класса!");

				final DynamicCodeService dynamicCodeService;
				dynamicCodeService = ((ClientContext)DynamicClassChooser.this.getContext()).getPort(DynamicCodeService.class);
				if (dynamicCodeService.isClassExists(newClassName))
					throw new BGMessageException("Такой класс уже существует!");

				GeneratorOptions options = new GeneratorOptions();
				options.setFullClassName(newClassName);
				options.setDefaultImports(defaultImports);
				options.setDerivingInterfaceNames(derivingIfaces);
				options.setSuperclassName(extendsClassName);

				// Example: ifaceName "A", additional ["B","C"] and the flag on gives {A,B,C}. With
				// the flag off it gives only {A}, even when additional interfaces exist.
				if (Utils.notEmptyCollection(additionalIfaces) && newClassWithAdditionalIfaces) {
					Set<String> ifaces = new HashSet<>();
					ifaces.add(ifaceName);
					ifaces.addAll(additionalIfaces);

					options.setInterfaceNames(ifaces);
				} else {
					options.setInterfaceNames(Collections.singleton(ifaceName));
				}

				// Gets the library tab, then issues "new" with the options and "compile" with no
				// options, in that order.
				DynamicCodeLibraryPanel panel = getCodePanel();
				panel.performAction(options, "new", "new");
				panel.performAction(null, "compile", "compile");

				// The entry is added locally with id 0 instead of reloading. In list modes it is
				// appended and selected. In field mode setDynamicClass shows it highlighted
				// yellow, since it is not in classes.
				DynamicClass newItem = new DynamicClass(newClassName, 0);
				if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
					classNamesList.getModel().addElement(newItem);
					classNamesList.setSelectedValue(newItem, true);
				} else {
					classNameField.setDynamicClass(newItem);
				}
			}
		};

		new AbstractBGUPanel.DefaultAction(this, EDIT_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e)
					throws Exception
			{
				// Nothing selected, or a placeholder row selected, gives null here.
				if (Utils.isBlankString(getSelectedClass())) {
					ClientUtils.showErrorMessageDialog("Не выбран класс!");
					return;
				}

				GeneratorOptions options = new GeneratorOptions();
				options.setFullClassName(getSelectedClass());
				getCodePanel().performAction(options, "edit", "edit");
			}
		};

		new AbstractBGUPanel.DefaultAction(this, SELECT_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e)
					throws Exception
			{
				// The dialog opens with the class currently shown in the field preselected.
				new SelectClassNameDialog("Выбор класса", classNameField.getDynamicClass()).open();
			}
		};
	}

	public void setNewClass(boolean newClass)
	{
		this.newClass = newClass;
	}

	/**
	 * Задаёт имя класса, который необходимо создать.
	 * @param newClassName
	 */
	public void setNewNameClass(String newClassName)
	{
		this.newClassName = newClassName;
	}

	/**
	 * Префикс для имени класса, который необходимо создать.
	 */
	private String newClassPrefix;
	public void setNewClassPrefix(String prefix)
	{
		this.newClassPrefix = prefix;
	}

	@Override
	public void setToolTipText(String text)
	{
		// In list modes this replaces the double-click hint set in the constructor.
		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
			classNamesList.setToolTipText(text);
		else
			super.setToolTipText(text);
	}

	public void setIfaceName(String ifaceName)
	{
		this.ifaceName = ifaceName;
	}

	/**
	 * Blank names are skipped. Duplicates are kept, and refresh queries each entry.
	 */
	public void addIfaceName(String ifaceName)
	{
		if (Utils.notBlankString(ifaceName))
			this.additionalIfaces.add(ifaceName);
	}

	public List<String> getAdditionalIfaces()
	{
		// Returns the live list, so changes by callers affect the next refresh and class creation.
		return additionalIfaces;
	}

	public void setNewClassWithAdditionalIfaces(boolean newClassWithAdditionalIfaces)
	{
		this.newClassWithAdditionalIfaces = newClassWithAdditionalIfaces;
	}

	public void setSuperclassName(String className)
	{
		this.extendsClassName = className;
	}

	public void setDefaultImports(Set<String> defaultImports)
	{
		this.defaultImports = defaultImports;
	}

	public void setDerivingIfaces(Set<String> ifaces)
	{
		this.derivingIfaces = ifaces;
	}

	private static DynamicCodeLibraryPanel getCodePanel()
	{
		// Opens or reuses the tab under a fixed key and casts it, so that key must hold a
		// DynamicCodeLibraryPanel.
		return (DynamicCodeLibraryPanel)BGClientBase.getFrame().getTabbedPane()
				.addTab("dynamic_library_panel", DynamicCodeLibraryPanel.class);
	}

	/**
	 * Возвращает имя выбранного класса.
	 */
	public String getSelectedClass()
	{
		DynamicClass selected;

		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
			selected = classNamesList.getSelectedValue();
		else
			selected = classNameField.getDynamicClass();

		// Compares class names, so a real class named like a placeholder would also be reported as
		// null.
		return selected == null ||
				selected.getClassName().equals(EMPTY_ELEMENT) || selected.getClassName().equals(CREATE_NEW_CLASS) ? null : selected.getClassName();
	}

	/**
	 * Задаёт имя класса, который должен быть выбран под заданным номером.
	 * индексация начинается с нуля.
	 * @param index
	 */
	public void setSelectedIndex(int index)
	{
		// In list modes the index counts placeholder rows. With newClass and dummy on, 0 is the
		// create row, 1 is "---" and 2 is the first real class. In field mode it indexes classes,
		// where only "---" can come first, and an out-of-range index throws
		// IndexOutOfBoundsException.
		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
			classNamesList.setSelectedIndex(index);
		else
			classNameField.setDynamicClass(classes.get(index));
	}

	/**
	 * Задаёт имя класса, который должен быть выбран.
	 * @param selectedItem
	 */
	public void setSelectedItem(String selectedItem)
	{
		// Builds a probe with id 0. Selecting it in the list depends on how DynamicClass compares
		// with the listed entries. In field mode a name missing from classes is shown yellow.
		DynamicClass dc = new DynamicClass(selectedItem, 0);
		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
			classNamesList.setSelectedValue(dc, true);
		else
			classNameField.setDynamicClass(dc);
	}

	/**
	 * Сбрасывает выбор класса.
	 */
	public void clearSelection()
	{
		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
			classNamesList.clearSelection();
		else
			classNameField.setDynamicClass(null);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL ? classNamesList : classNameField).setEnabled(enabled);
	}

	/**
	 * Возвращает BGUList список имен классов генератора.
	 */
	public BGUList<DynamicClass> getClassNamesList()
	{
		return classNamesList;
	}

	/**
	 * Возвращает имя нового класса задаваемое в диалоговом окне.
	 */
	public String getNewClassName()
	{
		return newClassName;
	}

	/**
	 * Обновляет список классов генератора.
	 */
	public void refresh(ClientContext context)
	{
		// A fresh list, so the previous classes stay in place until this one is assigned below.
		final List<DynamicClass> classes = new ArrayList<>();

		tryCall(() ->
		{
			List<DynamicClass> ifaceClasses;

			// Results for each interface are appended without merging, so a class that implements
			// several of the queried interfaces appears once per interface.
			ifaceClasses = context.getPort(DynamicCodeService.class, 0).getDynamicClassesByInterface(ifaceName);
			classes.addAll(ifaceClasses);

			if (Utils.notEmptyCollection(additionalIfaces)) {
				for (String name : additionalIfaces) {
					ifaceClasses = context.getPort(DynamicCodeService.class, 0).getDynamicClassesByInterface(name);
					classes.addAll(ifaceClasses);
				}
			}
		});

		if (dummy) {
			// Inserted before the create row, so in list modes the create row ends up at index 0
			// and "---" at index 1.
			classes.add(0, new DynamicClass(EMPTY_ELEMENT, 0));
		}

		this.classes = classes;

		if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
			if (newClass) {
				// This also changes this.classes, because both names refer to the same list.
				classes.add(0, new DynamicClass(CREATE_NEW_CLASS, 0));
			}
			classNamesList.setData(classes);
		}
	}

	/**
	 * Callback for a new selection. It also receives the primary interface name.
	 */
	public static interface SelectDynamicClass
	{
		void on(DynamicClass dynamicClass, String iface);
	}

	/**
	 * Icon-only button whose action command is its icon name.
	 */
	static class CCButton
	extends JButton
	{
		public CCButton(String icon, String tooltip, ActionListener l) {
			super(ClientUtils.getIcon(icon));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(tooltip);
			setActionCommand(icon);
			addActionListener(l);
		}
	}

	public class ClassNameField
			extends JTextField
	{
		private Color bgColor;
		private DynamicClass dynamicClass = null;

		public ClassNameField()
		{
			super(30);

			// Remembers the default background so setDynamicClass can restore it after a yellow
			// highlight.
			bgColor = getBackground();

			setEditable(false);
			setBackground(bgColor);
			setMinimumSize(new Dimension(300, 24));
			setPreferredSize(new Dimension(300, 24));
		}

		public DynamicClass getDynamicClass()
		{
			return dynamicClass;
		}

		public void setDynamicClass(final DynamicClass dynamicClass)
		{
			this.dynamicClass = dynamicClass;
			// Order: show the title, notify the handler, fire the field's action listeners, then
			// recheck the highlight.
			this.setText(dynamicClass != null ? dynamicClass.getGuiTitle() : "");
			onSelectDynamicClass(dynamicClass);
			fireActionPerformed();
			setBackground(bgColor);
			// Yellow means the name is not in classes. Before the first refresh, any non-null
			// class is highlighted this way.
			if (dynamicClass != null)
				classes.stream()
						.filter(item -> item.getClassName().equals(dynamicClass.getClassName()))
						.findFirst()
						.ifPresentOrElse(item -> {}, () -> setBackground(Color.YELLOW)); // элемента нет в списке - подсветить цветом.
		}
	}

	class SelectClassNameDialog
			extends BGEditorDialog<DynamicClass>
	{
		private BGUList<DynamicClass> list = new BGUList<DynamicClass>();

		public SelectClassNameDialog(String title, DynamicClass dynamicClass)
		{
			super(title, dynamicClass);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV("Доступные классы:", BGSwingUtilites.wrapScrollPane(list, 800, 300));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Shows classes as loaded, including "---" when dummy is set.
			list.setData(DynamicClassChooser.this.classes);
			list.setSelectedValue(data, true);
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			final DynamicClass dynamicClass = list.getSelectedValue();
			if (dynamicClass == null) {
				ClientUtils.showErrorMessageDialog("Выберите класс");
				return false;
			}

			// Goes through setDynamicClass so the handler and listeners fire as for any other
			// selection.
			classNameField.setDynamicClass(dynamicClass);

			return true;
		}
	}

	class NewClassNameDialog
			extends BGEditorDialog<String>
	{
		private JTextField newClassNameField = new JTextField(50);

		public NewClassNameDialog(String title, String newClassName)
		{
			super(title, newClassName);
			// Cleared when the dialog opens, so a cancelled dialog leaves no earlier name behind.
			DynamicClassChooser.this.newClassName = null;
		}

		@Override
		public void doDialogPanel()
		{
			// gridy -1 is RELATIVE, so the label and the text box stack vertically.
			panel.add(new JLabel("Имя класса:")
					, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0
							, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(newClassNameField
					, new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0
							, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));

			newClassNameField.setText(data);
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			// Only an empty box is caught here. A whitespace-only name passes, and the NEW_CLASS
			// action rejects it with its own message.
			if (newClassNameField.getText().length() == 0) {
				DynamicClassChooser.this.newClassName = null;
				ClientUtils.showErrorMessageDialog("Введите название класса!");
				return false;
			}

			DynamicClassChooser.this.newClassName = newClassNameField.getText();
			// Stores the name first, because the NEW_CLASS action reads it from the panel and not
			// from the dialog.
			DynamicClassChooser.this.performAction(NEW_CLASS);

			return true;
		}
	}

	public List<DynamicClass> getClasses()
	{
		// Returns the live list, including placeholder rows in list modes.
		return classes;
	}

	public ClassNameField getClassNameField()
	{
		// Exposes the field that holds the selection in field mode.
		return classNameField;
	}
}
