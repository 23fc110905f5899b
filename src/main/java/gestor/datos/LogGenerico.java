package gestor.datos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

/**
 * Appends text lines to one file under a directory relative to the working directory. Each line
 * can be written with its own open and close, or through a stream held open between abrir and
 * cerrar.
 */
public class LogGenerico
{
	PrintStream salida = null;
	String path;
	String fichero;
	String contenido;
	File file;

	public LogGenerico(String nombreFichero, String contenido)
	{
	// With no directory given, the file goes under "logs".
	this ("logs", nombreFichero, contenido);
	}
	
	public LogGenerico(String path, String nombreFichero, String contenido)
	{
	fichero = nombreFichero;
	this.contenido = contenido;
	this.path = path;
	comprobarDirectorio();
	file = new File(path, fichero);
	}
	
	final void comprobarDirectorio()
	{
	// Resolved against ".", so the directory is relative to the working directory. mkdir creates
	// only one level, and its result is ignored, so an existing directory is fine.
	File dir = new File(".", path);
	dir.mkdir();
	}
	
	public boolean noExiste()
	{
	return !file.exists();	
	}
	
	
	public void escribir(String linea)
	{
	try
	{
	// Opened in append mode and closed after the single line, so the file is not held open between
	// calls and a stream from abrir is left alone. Any I/O error is swallowed and the line is lost.
	PrintStream salida = new PrintStream(new FileOutputStream(file, true));
	salida.println(linea);			
	salida.close();
	}
	catch (Exception e)
	{		
	}
	}
	
	/**
	 * Keeps the stream open for escribirRapido until cerrar. On failure salida is left as it was.
	 */
	public void abrir()
	{
	try
	{
	salida = new PrintStream(new FileOutputStream(file, true));
	}
	catch (Exception e)
	{		
	}
	}

	public void escribirRapido(String linea)
	{
	if (salida != null)
		salida.println(linea);
	}
	
	public void cerrar()
	{
	if (salida != null)
		salida.close();
	salida = null;
	}
	
	/**
	* Método que recorta el fichero si ha superado un límite pedido,
	* conservando sólo las últimas líneas (unos minK Kb).
	* El sistema es muy elemental: copia el fichero entero.
	*/
	
	public void aligerar(int maxK, int minK)
	{
	// Trimming is skipped while a stream from abrir is open.
	if (salida != null) 
		return;
		
	// For example, maxK 100 gives 102400 bytes.
	int maximo = maxK * 1024;
	int minimo = minK * 1024;
		
	if (file.length() < maximo)
		return;
	
	try
	{
	// Created in the working directory, not under path.
	File copia = new File("temporalParaCopia");
	file.renameTo(copia);

	// Both streams are closed on the way out, also after an I/O error.
	try (BufferedReader bread = new BufferedReader(new FileReader(copia)))
	{
	// Keeps roughly the last minimo characters. With a length of 120000 and minK 20, it skips
	// 99520.
	bread.skip(copia.length() - minimo);
	// Discards the partial line left by skip, so the kept text starts on a line boundary.
	bread.readLine();

	File nuevo = new File(path, fichero);

	// false truncates, so only the rescued tail remains in the file.
	try (PrintStream rescatado = new PrintStream(new FileOutputStream(nuevo, false)))
	{
	String linea = "";
	while ((linea = bread.readLine()) != null)
		{
		rescatado.println(linea);
		} 
	}
	}
	copia.delete();
	}
	catch(Exception e)
	{
	
	}
	
	
	}
}
