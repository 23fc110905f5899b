/*
 * Parses one pipe-separated line into private fields and exposes them through getters and setters.
 * The constructor feeds every field through its setter, so the same rules hold whether a value
 * comes from the line or from a later call: String fields never hold null or an empty string,
 * while Timestamp fields accept any value, null included.
 */
package gestor.datos;

import gestor.utiles.Global;

import java.sql.Timestamp;

public final class RegistroCandidatosServidor
	{

	private int Id = 0;
	private String Nif = " "; 
	private String Nombre = " "; 
	private Timestamp HoraCita = null; 
	private String Estado = " "; 
	private Timestamp HoraCalculada = null; 
	private Timestamp HoraAtendido = null; 
	private Timestamp HoraPresente = null; 
	private Timestamp HoraCalculada2 = null; 
	private String Turno = " "; 
	private int CitaMultiple = 1; 
	private String NumeroTicket = " "; 
	private String Cola = " "; 
	private String Operador = " "; 
	private Timestamp HoraFinalizado = null; 
	private String CodigoEstadistico = " "; 
	private String CitaVinculada = " "; 
	private String CodigoGestor = " "; 
	private String Niu = " ";
	private String Mesa = " ";

	/**
	 * Reads positions 0 to 19; fewer than twenty fields throws ArrayIndexOutOfBoundsException and
	 * any extra field is ignored. Timestamps go through Global.nzt, but both int fields use
	 * Integer.parseInt directly.
	 */
	public RegistroCandidatosServidor(String datos)
		{
		String[] c = Global.split(datos, '|');
		
		setId(Integer.parseInt(c[0])); 
		setNif(c[1]);
		setNombre(c[2]);
		setHoraCita(Global.nzt(c[3]));
		setEstado(c[4]); 
		setHoraCalculada(Global.nzt(c[5]));
		setHoraAtendido(Global.nzt(c[6]));
		setHoraPresente(Global.nzt(c[7]));
		setHoraCalculada2(Global.nzt(c[8]));
		setTurno(c[9]);
		// An empty or non-numeric field here throws NumberFormatException and fails the whole
		// constructor.
		setCitaMultiple(Integer.parseInt(c[10]));
		setNumeroTicket(c[11]);
		setCola(c[12]);
		setOperador(c[13]);
		setHoraFinalizado(Global.nzt(c[14]));
		setCodigoEstadistico(c[15]);
		setCitaVinculada(c[16]);
		setCodigoGestor(c[17]);
		setNiu(c[18]);
		setMesa(c[19]);
		}
	
	
	public int getId()
		{
		return Id;
		}
	public void setId(int Id)
		{
		this.Id = Id;
		}
	public String getNif()
		{
		return Nif;
		}
	/**
	 * Null or "" becomes a single space; any other value, even all blanks, is stored as given. The
	 * other String setters follow the same rule.
	 */
	public void setNif(String Nif)
		{
		if (Nif != null && !Nif.equals(""))
			this.Nif = Nif;
		else
			this.Nif = " ";
		}
	public String getNombre()
		{
		return Nombre;
		}
	public void setNombre(String Nombre)
		{
		if (Nombre != null && !Nombre.equals(""))
			this.Nombre = Nombre;
		else
			this.Nombre = " ";
		}
	public Timestamp getHoraCita()
		{
		return HoraCita;
		}
	public void setHoraCita(Timestamp HoraCita)
		{
		this.HoraCita = HoraCita;
		}
	public String getEstado()
		{
		return Estado;
		}
	public void setEstado(String Estado)
		{
		if (Estado != null && !Estado.equals(""))
			this.Estado = Estado;
		else
			this.Estado = " ";
		}
	public Timestamp getHoraCalculada()
		{
		return HoraCalculada;
		}
	/**
	 * Timestamp setters store the value unchanged, null included, so callers of the Timestamp
	 * getters must allow for null.
	 */
	public void setHoraCalculada(Timestamp HoraCalculada)
		{
		this.HoraCalculada = HoraCalculada;
		}
	public Timestamp getHoraAtendido()
		{
		return HoraAtendido;
		}
	public void setHoraAtendido(Timestamp HoraAtendido)
		{
		this.HoraAtendido = HoraAtendido;
		}
	public Timestamp getHoraPresente()
		{
		return HoraPresente;
		}
	public void setHoraPresente(Timestamp HoraPresente)
		{
		this.HoraPresente = HoraPresente;
		}
	public Timestamp getHoraCalculada2()
		{
		return HoraCalculada2;
		}
	public void setHoraCalculada2(Timestamp HoraCalculada2)
		{
		this.HoraCalculada2 = HoraCalculada2;
		}
	public String getTurno()
		{
		return Turno;
		}
	public void setTurno(String Turno)
		{
		if (Turno != null && !Turno.equals(""))
			this.Turno = Turno;
		else
			this.Turno = " ";
		}
	public int getCitaMultiple()
		{
		return CitaMultiple;
		}
	/**
	 * Any int is accepted, zero and negatives included.
	 */
	public void setCitaMultiple(int CitaMultiple)
		{
		this.CitaMultiple = CitaMultiple;
		}
	public String getNumeroTicket()
		{
		return NumeroTicket;
		}
	public void setNumeroTicket(String NumeroTicket)
		{
		if (NumeroTicket != null && !NumeroTicket.equals(""))
			this.NumeroTicket = NumeroTicket;
		else
			this.NumeroTicket = " ";
		}
	public String getCola()
		{
		return Cola;
		}
	public void setCola(String Cola)
		{
		if (Cola != null && !Cola.equals(""))
			this.Cola = Cola;
		else
			this.Cola = " ";
		}
	public String getOperador()
		{
		return Operador;
		}
	public void setOperador(String Operador)
		{
		if (Operador != null && !Operador.equals(""))
			this.Operador = Operador;
		else
			this.Operador = " ";
		}
	public Timestamp getHoraFinalizado()
		{
		return HoraFinalizado;
		}
	public void setHoraFinalizado(Timestamp HoraFinalizado)
		{
		this.HoraFinalizado = HoraFinalizado;
		}
	public String getCodigoEstadistico()
		{
		return CodigoEstadistico;
		}
	public void setCodigoEstadistico(String CodigoEstadistico)
		{
		if (CodigoEstadistico != null && !CodigoEstadistico.equals(""))
			this.CodigoEstadistico = CodigoEstadistico;
		else
			this.CodigoEstadistico = " ";
		}
	public String getCitaVinculada()
		{
		return CitaVinculada;
		}
	public void setCitaVinculada(String CitaVinculada)
		{
		if (CitaVinculada != null && !CitaVinculada.equals(""))
			this.CitaVinculada = CitaVinculada;
		else
			this.CitaVinculada = " ";
		}
	public String getCodigoGestor()
		{
		return CodigoGestor;
		}
	public void setCodigoGestor(String CodigoGestor)
		{
		if (CodigoGestor != null && !CodigoGestor.equals(""))
			this.CodigoGestor = CodigoGestor;
		else
			this.CodigoGestor = " ";
		}
	public String getNiu()
		{
		return Niu;
		}
	public void setNiu(String Niu)
		{
		if (Niu != null && !Niu.equals(""))
			this.Niu = Niu;
		else
			this.Niu = " ";
		}
	public String getMesa()
		{
		return Mesa;
		}
	/**
	 * Same rule as the other String setters, written as a length test: null or "" becomes " ".
	 */
	public void setMesa(String mesa)
		{
		if (mesa == null || mesa.length() == 0)
			Mesa = " ";
		else
			Mesa = mesa;
		}

	}
