package ru.e2.view.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.e2.db.DbHelper;
import ru.e2.db.LocalError;
import ru.e2.newnarodtelefon.R;

/**
 * Класс, описывающий вид экрана для редактирования информации о контакте
 */
public class ContactActivity extends Activity {
	private ImageView imagePhoto;
	private String currentImagePath="";
	private EditText nameEdit;
	private EditText phoneEdit;
	
	private DbHelper dbhelper;
	private long currentID;
	boolean newrecord=false;
	/**
	 * Обработчик нажатия на кнопку "Сохранить"
     */
	View.OnClickListener onSaveContact=new View.OnClickListener(){
		@Override
		public void onClick(View v) {try{
			// Both name and phone must be non-empty. Otherwise the error is shown and the screen
			// stays open.
			if (nameEdit.getText().toString().equals("")||phoneEdit.getText().toString().equals(""))
				new LocalError(1).showMessage(getApplicationContext());
			else{
				// currentID is the existing row or the draft row created in onCreate, so saving
				// never adds a second row.
				dbhelper.addRecordToDB(getApplicationContext(),
						nameEdit.getText().toString(),//имя для контакта
						nameEdit.getText().toString(),
						phoneEdit.getText().toString(),//телефон
						currentImagePath,//путь до файла
						currentID);//ID контакта

				finish();
			}
			}catch (Exception e) {Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG).show();}
		}};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactscreen);
		
		// A missing "ID" extra gives -1, which marks a new contact. For a new contact, currentID
		// is then replaced by the id of a draft row.
		currentID = getIntent().getLongExtra("ID", -1);
		if (currentID==-1)
			newrecord=true;
		
		imagePhoto=(ImageView)findViewById(R.id.imagephoto);
		registerForContextMenu(imagePhoto);

//Назначаем обработчик кнопки сохранения
		((Button)findViewById(R.id.btnsavecontact)).setOnClickListener(onSaveContact);//Кнопка "Сохранить"	
		
//Привязываем указатели к  полям для ввода информации, создаем экземпляр нашего класса  по работе с БД
		nameEdit=(EditText)findViewById(R.id.labelname);
		phoneEdit=(EditText)findViewById(R.id.labelphone);
		dbhelper = new DbHelper(getApplicationContext());

		try {
			// A new contact gets a placeholder row so that currentID is a real id before any photo
			// is taken. Photo file names are built from currentID, and saving updates this same
			// row.
			if (!newrecord){
//заполняем поля полученными из БД данными
				currentImagePath = dbhelper.readRow(currentID, nameEdit, phoneEdit);
//загружаем картинку
				setImagePhoto(currentImagePath);
			}
			else {
//создаем запись-заготовку, чтобы получить ID нового контакта
				currentID = dbhelper.addRecordToDB(getApplicationContext(), "firstname", "secondname", "12345", "defaultpath", -1);
			}
		}catch (Exception e){
			Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG).show();
		}
	}

	private void chooseFromGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1);
	}
	private void getFromCamera(){
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The camera writes straight to the contact's file. On RESULT_OK the path is rebuilt from
		// the same id, so both calls must use the same currentID.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(createDefaultFileName(currentID))));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 comes from getFromCamera and 1 from chooseFromGallery.
		if (requestCode==0){
//попытка загрузить изображение с камеры
			switch (resultCode) {
//удачная загрузка, попытаться загрузить изображение
				case 	RESULT_OK: 
//снимок сохранен камерой в файл контакта
					currentImagePath= createDefaultFileName(currentID);
					setImagePhoto(currentImagePath);
					break;
				// A cancelled or other result leaves currentImagePath and the shown image
				// unchanged.
				case 	RESULT_CANCELED: 

				default: 

			} 
		}
		else if (requestCode==1){
//попытка загрузить изображение с галереи
			switch (resultCode) {
//удачная загрузка, попытаться загрузить изображение
				case 	RESULT_OK: 
						// The picked image is copied into the contact's own file. If copying
						// fails, a toast is shown and setImagePhoto shows the image only if the
						// file exists.
						Uri uri = data.getData();
						currentImagePath = createDefaultFileName(currentID);
						copyFileToPrivateFolder(uri, currentImagePath);
						setImagePhoto(currentImagePath);
					break;
				case 	RESULT_CANCELED: 

				default: 

			} 
		}
	}

	//корректно отформатировать имя файла, создать папку с удобными для нас именами файлов фотографий
	private String createDefaultFileName(long id) {
		// For id 42 the path is <external storage>/contactlist/42.jpg. mkdir creates only the last
		// folder, and its result is not checked.
		final String folderName="contactlist/";
		File imagesFolder= new File(Environment.getExternalStorageDirectory(), folderName);

		if (!imagesFolder.exists())
			imagesFolder.mkdir();

		File file = new File(imagesFolder, id+".jpg");

		return file.getPath(); 
	}

	//скопировать данные по Uri в файл с указанным путем
	private int copyFileToPrivateFolder(Uri srcUri, String dstName) {
		// Returns 0 on success and 1 on any failure, after a toast. The whole source is read
		// before the target file is opened.
		int result=0;
		try{
			ContentResolver resolver  = getContentResolver();

			InputStream inputStream = resolver.openInputStream(srcUri);

			byte[] buffer = readBytes(inputStream);
			inputStream.close();

			FileOutputStream outputStream = new FileOutputStream (new File(dstName));

			try {
				outputStream.write(buffer);
			} finally {
				outputStream.close();
			}
		}catch (Exception e){
			Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
			result=1;
		}
		return result;
	}

	//считывание данных из потока
	public byte[] readBytes(InputStream inputStream) throws IOException {
// this dynamically extendable byte array holds the bytes to be read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

// temporary buffer with a maximum size of 1024 bytes
		byte[] buffer = new byte[1024];

		// Reads until -1, so an empty stream gives a zero-length array. The caller closes the
		// stream.
		while(true){
// count of bytes returned by read(buffer)
			int len = inputStream.read(buffer);
			if(len == -1) {
				break;
			}
// write bytes from the buffer into the output stream
			byteBuffer.write(buffer, 0, len);
		}

// get the resulting byte array
		return byteBuffer.toByteArray();
	}
//заполнить imageView данными, считанными из файла
	public boolean setImagePhoto(String imagePath)
	{
		File file = new File(imagePath);
		// A missing file returns false and leaves the view as it was.
		if(file.exists()) {

			// decodeFile returns null on a read error, and setImageBitmap(null) then clears the
			// image.
			Bitmap bm = decodeFile(file);
			// setBackground exists only from JELLY_BEAN (API 16), so older devices use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				imagePhoto.setBackgroundDrawable(null);
			else
				imagePhoto.setBackground(null);
			imagePhoto.setImageBitmap(bm);
			return true;

		}
		else{

			return false;
		}
	}
//распаковка изображения
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		int IMAGE_MAX_SIZE = 70; 
		try {
//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the width and height, without allocating pixels.
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);

			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			// Images up to 70 px on both sides keep scale 1. Otherwise scale is the power of two
			// nearest to longest side / 70. Example: for 1000 px, log(0.07)/log(0.5) is about
			// 3.84, which rounds to 4, giving scale 16 and about 62 px.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
						(double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {}

		return b;
	}

	@Override
	//Создание контекстного меню
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		try{
			if (v.getId()==R.id.imagephoto){
				menu.setHeaderTitle(R.string.contact_choose_image);

				menu.add(Menu.NONE, v.getId(), Menu.NONE,R.string.contact_from_gallery);
				menu.add(Menu.NONE, v.getId(), Menu.NONE,R.string.contact_dosnapshot);
			}
		}catch (Exception e) {e.getLocalizedMessage();}
	}

	@Override
	//Тактика в зависимости от нажатого пункта контекстного меню
	public boolean onContextItemSelected(MenuItem item) {
		// Both items carry the view id, so they are told apart only by their title text.
		if (item.getTitle().toString().equals(getResources().getString(R.string.contact_from_gallery)))
			chooseFromGallery();
		else if (item.getTitle().toString().equals(getResources().getString(R.string.contact_dosnapshot)))
			getFromCamera();
		else
			return false;
		return true;
	}

	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Back on an unsaved new contact deletes the draft row from onCreate. Saving leaves
			// through finish(), which keeps the row.
			if (newrecord)
				if (dbhelper!=null)
					dbhelper.deleteContactFromDB(currentID);
		}  
		return  super .onKeyDown( keyCode, event );   
	}

}
