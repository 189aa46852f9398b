package net.alrevio.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JTable;

/*
 * Basic class for writing PensoRecords to local filesystem.
 */
public abstract class PensoWriter {
	/**
	 * Must be set through setFile() before write(), because subclasses write to getFile().
	 */
	protected File file;

	/**
	 * 
	 * @param table table to get data from
	 * @param onlySelected true if only selected rows/records should be exported
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public abstract void write(JTable table, boolean onlySelected) throws FileNotFoundException, IOException;
	
	/**
	 * True if the caller should show an export dialog for choosing columns and options before
	 * writing.
	 */
	public abstract boolean hasDialog();
	
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
