/*
 * Provides a client tab that lists script libraries, opens one in an editor, and browses and views
 * its backups. All four panels are forms of one BGEditor, switched by their names "table",
 * "editor", "history" and "view". init creates the forms and shows the table, and every "edit"
 * property change of the editor calls setData, which reloads the table from
 * ScriptService.pureList. The panels pass state through the outer fields: the editor sets the
 * history panel's currentId, and the history panel sets the viewer's currentBackupId, each before
 * firing the target's "refresh" and showing it. Saving, backing up and creating only show a
 * message dialog, while reading and deleting go through ScriptService.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.BSHEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;

public class ScriptLibraryTabPanel
    extends BGTabPanel
{
    /**
     * Identifier handed to BGTabPanel together with the tab title.
     */
    public static final String TAB_ID = "LibScriptFunctions";
    // панель редактора
    private BGEditor bgEditor;

    private ScriptLibraryPanel scriptLibraryPanel;
    private Editor editorPanel;
    private ScriptHistoryPanel shPanel;
    private ViewBackupPanel viewer;

    public ScriptLibraryTabPanel()
    {
        super( TAB_ID, "Библиотеки скриптов (устарело)" );
        // "table" matches the name ScriptLibraryPanel gives itself, the form init shows first.
        bgEditor = new BGEditor( "table" );
        this.module = "script";
        setLayout( new BorderLayout() );

        add( bgEditor, BorderLayout.CENTER );
        // EventHandler builds a listener that calls this.setData() on each "edit" property change
        // of the editor, so the library list reloads.
        bgEditor.addPropertyChangeListener( "edit", EventHandler.create(
            PropertyChangeListener.class, this, "setData" ) );
    }

    @Override
    public void init( String module, int mid )
    {
        super.init( module, mid );
        // The panel fields stay null until these lines run, so setData and the item methods need
        // init to have been called first.
        bgEditor.addForm( scriptLibraryPanel = new ScriptLibraryPanel() );
        bgEditor.addForm( editorPanel = new Editor() );
        bgEditor.addForm( shPanel = new ScriptHistoryPanel( ScriptType.LIBRARY ) );
        bgEditor.addForm( viewer = new ViewBackupPanel() );
        // The forms reach each other through these fields, e.g. the table's double-click uses
        // editorPanel, so all four are created before any of them is shown.
        bgEditor.show( "table" );
        setData();
    }

    @Override
    public void setData()
    {
        scriptLibraryPanel.performAction( "refresh" );
    }

    /**
     * editItem, newItem and deleteItem dispatch to whichever form is current, so the same command
     * acts on the table, the editor or the history list depending on what is shown.
     */
    public void editItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction( "edit" );
    }

    public void newItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction( "new" );
    }

    public void deleteItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction( "delete" );
    }

    /**
     * Table form listing libraries; its new and edit actions only forward to the editor form.
     */
    class ScriptLibraryPanel
        extends BGUPanel
    {
        private BGUTable table;
        /**
         * Besides the id column, the model binds its columns to the "name" and "title" properties
         * of ScriptLibrary.
         */
        private BGTableModel<ScriptLibrary> model = new BGTableModel<ScriptLibrary>( "script_lib" )
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn( "Имя", 120, 120, 200, "name", true );
                addColumn( "Описание", 140, 140, -1, "title", true );
            }
        };

        public ScriptLibraryPanel()
        {
            super( new BorderLayout() );
            setName( "table" );
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable( model );
            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // A double left-click opens the selected library exactly as the Edit action
                    // does.
                    if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
                    {
                        editorPanel.performAction( "edit" );
                    }
                }
            } );
            this.setLayout( new BorderLayout() );
            this.add( BGSwingUtilites.wrapBorder( new JScrollPane( table ), " Библиотеки (устарело) " ), BorderLayout.CENTER );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( this, ( e ) -> {
                // Refresh replaces the whole table with the list returned by the server.
                model.setData( ((ScriptService) getContext().getPort( ScriptService.class )).pureList() );
            } );

            new BGActionNew( this, ( e ) -> {
                editorPanel.performAction( "new" );
            } );

            new BGActionEdit( this, ( e ) -> {
                editorPanel.performAction( "edit" );
            } );

            new BGActionDelete( this, ( e ) -> {
                // Nothing happens without a selected row. After confirmation the library is
                // deleted by id, the dialog warning that its backups go with it, and the table is
                // refreshed inside the same tryCall.
                ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
                if( lib != null )
                {
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Вместе с библиотекой удалятся все её бэкапы. Вы действительно хотите удалить библиотеку?",
                        "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        tryCall( () -> {
                            getContext().<ScriptService> getPort( ScriptService.class ).deleteLibrary( lib.getId() );
                            performAction( "refresh" );
                        } );
                    }
                }
            } );
        }
    }

    /**
     * Form "editor" showing the name, description and code of one library. currentId holds the
     * library id as a string and is null when no row was selected.
     */
    class Editor
        extends BGUPanel
    {
        private BGTextField name;
        private BGTextField title;
        private BSHEditor script;
        private String currentId;

        public Editor()
        {
            super( new BorderLayout() );
            setName( "editor" );
        }

        @Override
        protected void jbInit()
        {
            setLayout( new GridBagLayout() );

            this.name = new BGTextField();
            this.title = new BGTextField();
            this.script = new BSHEditor();

            // Name and description share row 0 with weights 0.3 and 0.7. The code spans both
            // columns in row 1 and takes all extra height.
            this.add( BGSwingUtilites.wrapBorder( name, " Имя " ),
                new GridBagConstraints( 0, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            this.add( BGSwingUtilites.wrapBorder( title, " Описание " ),
                new GridBagConstraints( 1, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            this.add( BGSwingUtilites.wrapBorder( script, " Код " ), new GridBagConstraints( 0, 1, 2, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            this.setBorder( new BGTitleBorder( " Редактирование " ) );

            // Any change in any of the three fields enables "ok". The close action reads that
            // state to decide whether there are unsaved changes.
            DocumentListener dlistener = new DocumentListener()
            {
                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }

                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    buttonChange( true );
                }
            };

            this.script.getTextPane().getDocument().addDocumentListener( dlistener );
            this.title.getDocument().addDocumentListener( dlistener );
            this.name.getDocument().addDocumentListener( dlistener );

            // A freshly built form starts with no pending changes.
            buttonChange( false );
        }

        @Override
        protected void initActions()
        {
            getActionMap().put( "left.backup", new BGUAction( "left.backup", "Сохранить резервную копию" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Only a message is shown; nothing is sent to the server.
                    ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод");
                }
            } );
            getActionMap().put( "left.history", new BGUAction( "left.history", "История" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // currentId is parsed as an integer, and history opens only for a positive id.
                    // The id is given to shPanel before its refresh so the backup list loads for
                    // this library.
                    Integer scriptId = Integer.valueOf( currentId );
                    if( scriptId > 0 )
                    {
                        shPanel.currentId = scriptId;
                        shPanel.performAction( "refresh" );
                        bgEditor.show( "history" );
                    }
                }
            } );

            new DefaultAction( this, "ok", "Сохранить" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e ) throws Exception
                {
                    ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод");
                }
            };

            new DefaultAction( this, "close", "Закрыть" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e ) throws Exception
                {
                    // An enabled "ok" means a field changed since loading. The user is asked
                    // whether to save, and the parent close action runs whatever the answer.
                    // Because "ok" only shows a message, answering yes just displays it.
                    if( getActionMap().get( "ok" ).isEnabled() )
                    {
                        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                            "Сохранить изменения?", "Подтверждение", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                        {
                            getActionMap().get( "ok" ).actionPerformed( e );
                        }
                    }

                    this.getParentAction().actionPerformed( e );
                }
            };

            new BGActionNew( this, ( e ) -> {
                ClientUtils.showMessageDialog("Создавать больше нельзя, нужно всё переписать на динкод");
            } );

            new BGActionEdit( this, ( e ) ->
            {
                // When the editor is already visible, the edit request goes to the "nothing"
                // action and the fields are not reloaded.
                if( isShowing() )
                {
                    performAction( "nothing" );
                    return;
                }

                // The selected row only supplies the id. getLastLibrary then fetches the library
                // again, so the fields show the server's copy; e.g. selected id 7 gives currentId
                // "7" and getLibrary(7).
                ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
                currentId = lib != null ? String.valueOf( lib.getId() ) : null;

                if( currentId != null )
                {
                    lib = getLastLibrary();
                }

                // setText fires the document listeners, which enable "ok". buttonChange(false)
                // therefore has to come after the three setText calls, or a just-loaded library
                // would look modified.
                if( lib != null )
                {
                    currentId = String.valueOf( lib.getId() );
                    name.setText( lib.getName() );
                    title.setText( lib.getTitle() );
                    script.setText( lib.getScript() );

                    scriptIsExist( true );
                    buttonChange( false );
                    performActionOpen();
                }
            } );
        }

        private ScriptLibrary getLastLibrary()
        {
            // currentId must hold a decimal integer when this runs; the edit action calls this
            // only after currentId was set from a row id.
            Integer scriptId = Integer.valueOf( currentId );

            if( scriptId != null )
            {
                return tryReturn( () -> {
                    return getContext().<ScriptService> getPort( ScriptService.class ).getLibrary( scriptId );
                }, null );
            }

            return null;
        }

        private void buttonChange( boolean enable )
        {
            Action okButton = getActionMap().get( "ok" );
            // setEnabled is called only when the state really differs.
            if( okButton.isEnabled() != enable )
                okButton.setEnabled( enable );
        }

        private void scriptIsExist( boolean exist )
        {
            // The name is editable only when no library is loaded. Backup and history are enabled
            // only for an existing library.
            name.setEditable( !exist );
            getActionMap().get( "left.backup" ).setEnabled( exist );
            getActionMap().get( "left.history" ).setEnabled( exist );
        }
    }

    /**
     * Form "history" listing backups of the script with id currentId and type scriptType. The
     * editor sets currentId before firing refresh.
     */
    class ScriptHistoryPanel
        extends BGUPanel
    {
        protected int currentId;
        private ScriptType scriptType;
        private BGUTable table;
        private BGTableModel<ScriptBackup> model = new BGTableModel<ScriptBackup>( "script_backup" )
        {
            @Override
            protected void initColumns()
            {
                // The time column is bound to "time", but getValue replaces column 0 with the
                // formatted revision time.
                addColumn( "Время", 150, 150, 220, "time", true );
                addColumn( "Пользователь", 150, 150, 220, "userName", true );
                addColumn( "Описание", 300, 300, 400, "title", false );
                addColumn( "Комментарий", 140, 140, -1, "comment", false );
                addColumnId();
            }

            @Override
            public Object getValue( ScriptBackup val, int column ) throws Exception
            {
                // Column 0 is shown as the revision time in dd.MM.yyyy HH:mm:ss instead of the
                // default bound value.
                if( column == 0 )
                    return TimeUtils.format( val.getTimeRevision(), "dd.MM.yyyy HH:mm:ss" );
                return super.getValue( val, column );
            }
        };

        public ScriptHistoryPanel( ScriptType type )
        {
            super( new BorderLayout() );
            setName( "history" );
            scriptType = type;
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable( model );
            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
                    {
                        // The selected backup's id goes to the viewer, which is refreshed before
                        // the "view" form is shown. A non-positive id leaves the list in place.
                        int selectedBackupId = model.getSelectedRow().getId();
                        if( selectedBackupId > 0 )
                        {
                            viewer.currentBackupId = selectedBackupId;
                            viewer.performAction( "refresh" );
                            bgEditor.show( "view" );
                        }
                    }
                }
            } );
            this.add( BGSwingUtilites.wrapBorder( new JScrollPane( table ), " Резервные копии " ), BorderLayout.CENTER );
        }

        @Override
        protected void initActions()
        {
            // Refresh loads backups for the current script id and the type given at construction,
            // ScriptType.LIBRARY in this tab.
            new BGActionRefresh( this,
                ( e ) -> model.setData( getContext().<ScriptService> getPort( ScriptService.class ).listBackup( currentId,
                    scriptType ) ) );

            new DefaultAction( this, "close", "Вернуться в редактор" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e ) throws Exception
                {
                    // Returns to the editor form without reloading its fields.
                    bgEditor.show( "editor" );
                }
            };

            new BGActionDelete( this, ( e ) -> {
                // shPanel is this same history panel, so the selection comes from its own model.
                // Deletion needs a selected row and a confirmation, and the list is refreshed
                // after deleting.
                ScriptBackup backup = shPanel.model.getSelectedRow();
                if( backup != null )
                {
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                        "Вы действительно хотите удалить бэкап?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        tryCall( () -> {
                            getContext().<ScriptService> getPort( ScriptService.class ).deleteBackup( backup.getId() );
                            performAction( "refresh" );
                        } );
                    }
                }
            } );
        }
    }

    /**
     * Form "view" showing the description and code of one backup. The history panel sets
     * currentBackupId before firing refresh.
     */
    public class ViewBackupPanel
        extends BGUPanel
    {
        protected int currentBackupId;
        private BGTextField title;
        private BSHEditor script;

        public ViewBackupPanel()
        {
            super( new GridBagLayout() );
            setName( "view" );
        }

        @Override
        protected void jbInit()
        {
            this.title = new BGTextField();
            this.script = new BSHEditor();

            this.add( BGSwingUtilites.wrapBorder( title, " Описание " ),
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            this.add( BGSwingUtilites.wrapBorder( script, " Код " ), new GridBagConstraints( 0, 1, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( this, ( e ) ->
            {
                // Refresh fetches the backup by currentBackupId and fills both fields from it.
                ScriptBackup backup = getContext().<ScriptService> getPort( ScriptService.class ).getBackup( currentBackupId );
                title.setText( backup.getTitle() );
                script.setText( backup.getScript() );
            } );

            new DefaultAction( this, "close", "Закрыть" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e ) throws Exception
                {
                    // Goes back to the history form, which still holds the rows it loaded before.
                    bgEditor.show( "history" );
                }
            };
        }
    }
}
