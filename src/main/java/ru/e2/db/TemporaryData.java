/*
 * Holds process-wide static state: a list of ContactItem entries and four identifier strings.
 * SetList refills the list with eighteen fixed sample entries, all with modality DX.
 * DbHelper.addLongRecordToDB reads the four identifier fields as the lookup keys for its query.
 */
package ru.e2.db;

import android.app.Application;

import java.util.ArrayList;

public class TemporaryData extends Application {

	/**
	 * Declared without an initialiser, so it stays null until some code assigns a list.
	 */
	public static ArrayList<ContactItem> m_contactsList;
	/**
	 * Together with the three fields below, this is passed through String.valueOf as a query
	 * argument in DbHelper.addLongRecordToDB.
	 */
	public static String m_patientID;
	public static String m_studyID;
	public static String m_serieID;
	public static String m_imageID;

	/**
	 * Clears the list first, so repeated calls replace the entries rather than append them, and
	 * the size stays at eighteen. m_contactsList must already hold a list, or clear() throws
	 * NullPointerException. Some names and patient ids occur more than once, so neither field
	 * alone identifies an entry.
	 */
	public static void SetList() {
		m_contactsList.clear();
		m_contactsList.add( new ContactItem("Jacob Anderson","412412411", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Emily Duncan","161863187", "DX","02.08.1988","image0.png") );
		m_contactsList.add( new ContactItem("Michael Fuller","896443658", "DX","25.11.1942","image0.png") );
		m_contactsList.add( new ContactItem("Emma Greenman","964990543", "DX","13.10.1983","image0.png") );
		m_contactsList.add( new ContactItem("Joshua Harrison","759285086", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Madison Johnson","950285777", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Matthew Cotman","687699999", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("01ivia Lawson","161863187", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Andrew Chapman","546599645", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Daniel Honeyman","876545644", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Isabella Jackson","907868756", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("William Patterson","687699693", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Joseph Godwin","965467575", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Samantha Bush","907865645", "DX","13.05.1998","image0.png") );
		m_contactsList.add( new ContactItem("Christopher Gateman","896874556", "DX","13.05.1998","image1.png") );
		m_contactsList.add( new ContactItem("Michael Fuller","111111111", "DX","25.08.1972","image0.png") );
		m_contactsList.add( new ContactItem("Christopher Gateman","2222222222", "DX","10.02.1968","image2.png") );
		m_contactsList.add( new ContactItem("Christopher Gateman","3333333333", "DX","20.08.1955","image3.png") );

	}
}
