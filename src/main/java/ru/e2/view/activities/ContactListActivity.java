/*
 * Shows the contact list, filters it as the search field changes, and returns a chosen contact's
 * phone to the caller as the result Uri. A long press opens a call/edit/delete context menu. The
 * shared currentID carries the tapped row's id from the click listeners to callAbonent,
 * editContact, deleteContact and the context menu, and -1 means nothing is selected. onResume
 * builds a fresh DbHelper and loads the unfiltered list, and onStop closes the cursor that load
 * returned. Editing and adding both go to ContactActivity with the id in the "ID" extra, or -1 for
 * a new contact.
 */
package ru.e2.view.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.e2.db.DbHelper;
import ru.e2.newnarodtelefon.R;

/**
 * Экран со списком контактов
 *
 */
public class ContactListActivity extends Activity {


	ListView listview;
	EditText edittext;
	
	DbHelper dbhelper;
	/**
	 * Id of the row last tapped or long-pressed; while it is -1 the context menu gets no items and
	 * deleteContact does nothing.
	 */
	long currentID;
	
	/**
	 * Cursor returned by the unfiltered load in onResume; only this cursor is closed in onStop,
	 * not the ones from later filtered loads.
	 */
	Cursor fullDBCursor;
	
	/**
	 * Хранилище обработчиков для поля ввода имени контакта. Переназначаем действия для случаев,
	 * когда пользователь
	 * -  заменить текст
	 * -  дополняет текст
	 * -  стирает текст
	 * -  удаляет текст
	 * и производит вывод таблицы в соответствии с введенным текстом
     */
	TextWatcher searchWatcher=new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {try{
			// Reads the field itself rather than s, and passes the typed text with the list view
			// to readFullDB on every edit, including when the field is emptied.
			dbhelper.readFullDB(listview, edittext.getText().toString());
		}catch (Exception e){
			Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
		}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}};

//Стратегия по нажатию на контакт
	AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// A plain tap both selects the row and immediately returns that contact's phone to the
			// caller.
			currentID = id;
			callAbonent();
		}
		};
//Стратегия при долгом нажатии на контакт
		AdapterView.OnItemLongClickListener onItemLongClick=new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
				// The id must be stored before showContextMenu, because onCreateContextMenu builds
				// its items only when currentID is not -1.
				currentID = id;
				listview.showContextMenu();
				return true;
			}
			};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			try{
	//Инфлейт данными
			setContentView(R.layout.contactlistscreen);		
			((TextView)findViewById(R.id.contactlistlabel)).requestFocus();
			edittext= (EditText)findViewById(R.id.contactsearch);
			edittext.clearFocus();
			edittext.addTextChangedListener(searchWatcher);
			listview= (ListView)findViewById(R.id.contactview);
			listview.setOnItemClickListener(onItemClick);
			listview.setOnItemLongClickListener(onItemLongClick);
			registerForContextMenu(listview);
			currentID=-1;
	//Назначаем обработчик нажатий на кнопку "Добавить контакт"
			((Button)findViewById(R.id.btnaddcontact)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// -1 makes ContactActivity treat the screen as a new contact.
					currentID=-1;
					editContact();
				}});
		} catch (Exception ex){
			ex.getLocalizedMessage();			
		}
		
	}
//После возврата к активности
	@Override
	public void onResume(){
//отобразить список контактов		
		currentID=-1;
		// Runs before super.onResume and again after each return from ContactActivity, so the list
		// is reloaded from a new DbHelper each time; currentID was just reset so a stale selection
		// cannot reach the menu.
		dbhelper = new DbHelper(getApplicationContext());
		dbhelper.createLocalData(false);
		fullDBCursor=dbhelper.readFullDB(listview, null);
		super.onResume();
	}
	
//функция освобождения ресурсов
	@Override
	public void onStop(){
		if(fullDBCursor!=null){
			fullDBCursor.close();
		}
		super.onStop();
	}
//Совершить звонок выбранному абоненту
	public void callAbonent(){
		TextView nameTextView = new TextView(getApplicationContext());
		TextView phoneTextView= new TextView(getApplicationContext());
		// readRow fills the two throwaway TextViews, which serve here only as holders for the
		// row's name and phone.
		dbhelper.readRow(currentID, nameTextView, phoneTextView);
	  	Intent intent = new Intent();
        // The stored phone text becomes the result Uri unchanged, so a phone stored as "12345"
        // gives a Uri whose string is "12345".
        intent.setData(Uri.parse(phoneTextView.getText().toString()));
    	setResult(Activity.RESULT_OK, intent);
    	finish(); //завершили нашу деятельность
	}
//редакировать выбранного контакта
	public void editContact(){
		try{
		Intent intent = new Intent();
		intent.putExtra("ID",currentID);
		intent.setClass(getApplicationContext(), ContactActivity.class);
		startActivity(intent);
		}catch(Exception e) {
			e.getLocalizedMessage();
			}

	}
//удалить выбранного контакта
	private void deleteContact(){
		if (dbhelper!=null)
			if (currentID!=-1){

				// After deleting, the list is reloaded with a null filter and the selection is
				// cleared, so a second delete cannot target the same id.
				dbhelper.deleteContactFromDB(currentID);
				//обновляем данные в listview 
				dbhelper.readFullDB(listview, null);
				currentID=-1;
			}
	}

	@Override
//Создание контекстного меню
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo ){
		try{
			if (v.getId()==R.id.contactview)
				if (currentID!=-1){//если выбран контакт
					TextView nameTextView = new TextView(getApplicationContext());
					TextView phoneTextView = new TextView(getApplicationContext());
					dbhelper.readRow(currentID, nameTextView, phoneTextView);
					// The header shows the contact's name, read the same way as in callAbonent.
					menu.setHeaderTitle(nameTextView.getText().toString());
					// All three items share the view's id as their item id, so
					// onContextItemSelected has to tell them apart by comparing titles.
					menu.add(Menu.NONE, v.getId(), Menu.NONE,R.string.contact_call);
					menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.contact_edit);
					menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.contact_delete);
				}
		}catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG).show();}
	}
	
	@Override
//Функция-перенаправитель
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals(getResources().getString(R.string.contact_call)))
			callAbonent();
		else if (item.getTitle().toString().equals(getResources().getString(R.string.contact_edit)))
			editContact();
		else if (item.getTitle().toString().equals(getResources().getString(R.string.contact_delete))){
			// Delete goes through a confirmation dialog; only its OK button calls deleteContact.
			showDialog();
		}
		else
			return false;
		return true;
	}
	
	public void showDialog(){
		
		LinearLayout dialogLayout = new LinearLayout(this);
		
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setView(dialogLayout)
        .setTitle(R.string.contact_deleting)
        .setMessage(R.string.contact_will_delete)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
        	   deleteContact();
           }
        })
        .setNegativeButton("Cancel", null)
        .show();
	}
}
