/*
 * Shows the shared TablaCandidatos as a ten-column Swing table model: each cell is fetched on
 * demand from the record at that row, so the grid follows the current list and its order. The
 * constructor binds the model to the grid, sets column widths and selects the first cell.
 * getSortValueAt gives the ticket column a key whose number part is padded, so tickets sort by
 * number.
 */
package gestor.datos;

import gestor.Configuracion;
import gestor.utiles.Fecha;

import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.grid.SortTableModel;
import javax.swing.table.AbstractTableModel;

public class TModelCandidatos extends AbstractTableModel implements SortTableModel
	{
	
	protected TablaCandidatos tabla;

	public enum COLCANDIDATO { NOMBRE, NIF, NOTIFI, HORACITA, VINCUL, TIQUE, COLA, ESTADO, HORAASIG, HORAPRES };
	
	/**
	 * Titles and widths are indexed like COLCANDIDATO and the switch in getValueAt, so a column
	 * added in one place must be added in all three.
	 */
	private static final String[] titulos = { "NOMBRE", "IDEN.FIS", "NOTI", "HORA CITA", "VINCUL.", "TIQUE", "COLA", "ESTADO", "Hora ASIG", "Hor.PRES" };
	private static final int[] anchosCol = { 240,       90,        40,     70,           65,          58,      58,          64,          64,               64 };

	protected JTable grid;
	
	Configuracion conf;
	
	
	public TModelCandidatos(JTable grid)
		{
		super();
		conf = Configuracion.instanciaUnica();
	
		this.grid = grid;
		tabla = TablaCandidatos.getTablaCandidatos();
		grid.setModel(this);
		anchosColumna(0.0f);
		grid.changeSelection(0, 0, false, false);
		}

	/**
	 * Any failure, such as a row past the end, shows "??" instead of throwing into Swing.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
		{
		try
			{
			RegistroCandidatos r = tabla.getRegistroNum(rowIndex);
			
			switch (columnIndex)
				{
				case 0: return r.nombre;
				case 1: return r.nif;
				case 2: return r.indicadorNotificaciones();
				case 3: return Fecha.formatoHoraHM(r.horaCita);
				case 4: return r.citaVinculada;
				case 5: return r.numeroTicket;
				case 6: return r.cola;
				case 7: return r.estado;
				case 8: return Fecha.formatoHoraHM(r.horaCalculada);
				case 9: return Fecha.formatoHoraHM(r.horaPresente);
				default: return "*";
				}
			}
		catch (Exception exc)
			{
			return "??";
			}
		}

	public int getRowCount()
		{
			return tabla.recordsCount();
		}
	
	public int getColumnCount()
		{
			return titulos.length;
		}

	public String getColumnName(int c)
		{
		return titulos[c];
		}

	/**
	 * A factor of 0 keeps the base widths; any other factor scales them, e.g. 1.5 gives NOMBRE 360
	 * and IDEN.FIS 135. Minimum width is set to 0 so columns can shrink below these values.
	 */
	public final void anchosColumna(float inc)
		{
		for (int i=0; i < anchosCol.length; i++) 
			{
			int v = anchosCol[i];
			if (inc != 0)
				v = (int)(v * inc);
			grid.getColumnModel().getColumn(i).setMinWidth(0);
			grid.getColumnModel().getColumn(i).setPreferredWidth(v); 
			}
		}

	
	
	String nuevoNumeroTicket(String raiz)
		{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		// With raiz "A" and 7 records this gives "A-008", and with 999 records "A-1000", with no
		// grouping separator.
		nf.setGroupingUsed(false);
		return(raiz + "-" + nf.format(tabla.recordsCount() + 1));
		}

	
	public int nifDistintos()
		{
		return(tabla.nifDistintos());
		}

	
	public RegistroCandidatos getRegistro(int f)
		{
		return(tabla.getRegistroNum(f));
		}
	
	
	
	// Variables internas de la ordenación.
	
	final String ceros = "00";
	
	/**
	 * With "A-7" the key is "A-007", which sorts before "A-010", whereas the raw text "A-7" would
	 * sort after "A-10". A ticket of one character or less sorts as "".
	 */
	public Object getSortValueAt(int rowIndex, int columnIndex)
		{
		if (columnIndex == COLCANDIDATO.TIQUE.ordinal())
			{
			String s = (String)getValueAt(rowIndex, columnIndex);
			// A ticket longer than one character has its text after the '-' (or all of it, with
			// no '-') padded to three characters; a longer number is left as it is.
			if (s.length() > 1)
				{
				int p = s.indexOf('-');
				String numero = s.substring(p+1);
				return (s.substring(0, p+1) + ceros.substring(0, Math.max(0, 3-numero.length())) + numero);
				}
			else
				return("");
			}
		else
			return(getValueAt(rowIndex, columnIndex));
		}
	
	
	}
