/*
 * Panel listing the tasks of one queue in a read-only three-column table of name, owner and
 * status. The table model's refresh method, annotated as the Refresh action, calls populate.
 * populate takes the current user's default queue the first time, loads each task by name, and
 * replaces the model's rows with a snapshot. Nothing here calls populate at construction, so the
 * table stays empty until refresh runs.
 */
package bd.nexus.admin;

import bd.dbentities.core.Task;
import bd.dbentities.core.TaskQueue;
import bd.domainentities.core.NexusUser;

import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import legacy.bd.aui.ActionDesc;
import legacy.bd.aui.AuiTable;

import net.miginfocom.swing.MigLayout;

import scala.Option;

public class TasksPanel extends JPanel{

    private TasksTableModel tasksTablemodel;
    /**
     * Null until the first populate. After that the same queue object is reused on every refresh.
     */
    private TaskQueue taskQueue;
    
    TasksPanel(){
        initComponents();
    }

    private void initComponents(){

        setLayout(new MigLayout("fill","",""));
        tasksTablemodel=new TasksTableModel();
        add(new AuiTable(tasksTablemodel),"span,grow,wrap");
    }

    private void populate(){

        if(taskQueue==null){
           taskQueue=TaskQueue.defaultQueue(NexusUser.user().dataStore());
        }
        final String[] tasknames=taskQueue.taskNames();
        final ArrayList<TaskModel> tasks=new ArrayList<TaskModel>();
        for(final String taskname:tasknames){
            // Names whose load returns an empty Option are skipped. For present tasks loadTask is
            // called a second time to get the value.
            Option<Task> val=taskQueue.loadTask(taskname);
            if(!val.isEmpty()){
                Task task=taskQueue.loadTask(taskname).get();
                tasks.add(new TaskModel(task.taskName(),task.taskOwner(),task.getStatus()));
            }
        }
        // Replaces the whole row array, then fires a full data change so the table redraws every
        // row.
        tasksTablemodel.setTasks(tasks.toArray(new TaskModel[]{}));
        tasksTablemodel.fireTableDataChanged();
    }


    private class TasksTableModel extends AbstractTableModel{

        private final String[] columns = {"Task Name","Owner","Status"};
        private TaskModel[] tasks = new TaskModel[]{};

        @Override
        public int getRowCount(){
            return tasks.length;
        }

        @Override
        public int getColumnCount(){
            return columns.length;
        }

        @Override
        public String getColumnName(final int columnIndex){
            return columns[columnIndex];
        }

        @Override
        public Object getValueAt(final int rowIndex,final int columnIndex){
            // Columns 0, 1 and 2 map to name, owner and status. Any other index returns null.
            TaskModel task=tasks[rowIndex];
            if(columnIndex==0){
                return task.name;
            }else if(columnIndex==1){
                return task.owner;
            }else if(columnIndex==2){
                return task.status;
            }
            return null;
        }

        /**
         * The annotation names this action Refresh and places it in the buttonBar at index 0.
         */
        @ActionDesc(name="Refresh",ui="buttonBar",index=0)
        public void refresh(){
            populate();
        }

        void setTasks(TaskModel[] tasks) {
            this.tasks = tasks;
        }
    }


    /**
     * Holds values copied when populate ran. They do not change until the next refresh.
     */
    private class TaskModel{

        String name;
        String owner;
        String status;

        TaskModel(String name,String owner,String status){
            this.name=name;
            this.owner=owner;
            this.status=status;
        }

    }

}
