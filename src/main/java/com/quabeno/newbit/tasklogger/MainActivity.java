/*
 * Shows table tasks as a list and lets the user add tasks and open a timer for one. onCreate wires
 * the add button and row taps. loadTasks rereads the whole table and swaps in a new adapter; it
 * runs after every insert and on every onResume, so the list follows changes made elsewhere. Every
 * database use opens its own helper and closes the connection when done. A row tap hands the
 * task's title and its displayed total text to TaskTimer.
 */
package com.quabeno.newbit.tasklogger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeno.newbit.tasklogger.db.TaskDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: every task with its total time, a field to add one, and a tap on a row to
 * open its timer.
 */
public class MainActivity extends AppCompatActivity {

    private ListView taskList;
    private EditText newTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        taskList = findViewById(R.id.task_list);
        newTitle = findViewById(R.id.new_title);

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed first, so a title of only spaces, such as "   ", returns here and
                // inserts nothing; duplicate titles are not checked and become separate rows.
                String title = newTitle.getText().toString().trim();
                if (title.isEmpty()) {
                    return;
                }
                SQLiteDatabase db = new TaskDbHelper(MainActivity.this).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("title", title);
                // New tasks start at zero minutes, which the row shows as "0 h , 0 min".
                values.put("duration", 0);
                db.insert("tasks", null, values);
                db.close();
                newTitle.setText("");
                loadTasks();
            }
        });

        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // TaskTimer reads the total in the form the row shows it, "H h , M min".
                Intent intent = new Intent(MainActivity.this, TaskTimer.class);
                intent.putExtra("item_title", ((TaskItem) parent.getItemAtPosition(position)).getTitle());
                intent.putExtra("total", ((TextView) view.findViewById(R.id.total_time)).getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TaskTimer may have saved, reset or deleted a task meanwhile.
        loadTasks();
    }

    private void loadTasks() {
        List<TaskItem> items = new ArrayList<>();
        SQLiteDatabase db = new TaskDbHelper(this).getReadableDatabase();
        // Sorted by _id, so rows keep insertion order and a new task lands last; getString(0) and
        // getInt(1) below follow this projection.
        Cursor cursor = db.query("tasks", new String[]{"title", "duration"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            items.add(new TaskItem(cursor.getString(0), cursor.getInt(1)));
        }
        cursor.close();
        db.close();
        taskList.setAdapter(new TaskAdapter(this, R.layout.task_item, items));
    }
}
