package gestor.datos;

import gestor.utiles.Fecha;

import javax.swing.JTable;
import javax.swing.grid.SortTableModel;
import javax.swing.table.AbstractTableModel;

public class TModelPresentes extends AbstractTableModel implements SortTableModel {
	TablaPresentes tabla;
	private static final String[] titulos={
	    "NOMBRE",   "HORA CITA", "TIQUE", "MESA", "H.ESTIMADA"
	};
	private static final int[] anchosCol={
		250,  80,  80,  60,
		80
	};
	public TModelPresentes() {
		super();
		tabla=TablaPresentes.getTablaPresentes();
	}

	public void recargaDatos() {
		tabla.recargarTabla(TablaCandidatos.getTablaCandidatos());
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
      	try {
    		RegistroCandidatos r=tabla.getRegistroNum(rowIndex);
    		switch (columnIndex) {
    		  case 0: return r.nombre;
    		  case 1: return Fecha.formatoHoraHM(r.horaCalculada);
    		  case 2: return r.numeroTicket;
   			  case 3: return r.mesa;
   			  case 4: return Fecha.formatoHoraHM(r.horaEstimada);
    		}
    	} catch (Exception exc) {
    		// The "??" shows for a row index that has no record.
    		return "??"; // cuando la tabla no está cargada
    	}
    	return "";
	}

	@Override
	public int getRowCount() {
		return tabla.recordsCount();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}
	
  	public void anchosColumna(JTable grid) {
 		for (int i=0;i<anchosCol.length;i++) {
            // Minimum width 0 lets the user shrink any column fully.
            grid.getColumnModel().getColumn(i).setMinWidth(0);
            grid.getColumnModel().getColumn(i).setPreferredWidth(anchosCol[i]);
 		}
  	}

	public String getColumnName(int c) {
		return titulos[c];
	}

	public int getIdFila(int f) {
		return tabla.getRegistroNum(f).id;
	}
	
	final String ceros="00";
    public Object getSortValueAt(int rowIndex,int columnIndex) {
	// ordenaciones especiales: los tickets habrá que numerarlos con ceros -> 1, 01, 001...
	if (columnIndex==2) {
		// El formato de los números de ticket es posiblemente genérico e independiente del idioma, el problema es que hay que deducirlo...
		String s=(String)getValueAt(rowIndex,columnIndex);
		// Pads the number after '-' to three digits so text order matches numeric order. For
		// example, "A-7" becomes "A-007" and "A-12" becomes "A-012"; with no '-' the whole text
		// is padded, and a longer number is left as it is. Values of two characters or fewer sort
		// as "".
		if (s.length()>2) {
			int p=s.indexOf('-');
			String numero=s.substring(p+1);
			return s.substring(0,p+1)+ceros.substring(0,Math.max(0,3-numero.length()))+numero;
		} else return "";
    } else {
    	return getValueAt(rowIndex,columnIndex);
    }
    
	}
}
