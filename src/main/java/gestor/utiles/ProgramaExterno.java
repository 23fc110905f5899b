/*
 * Launches an external program through Windows rundll32 and shell32's ShellExec_RunDLL, with both
 * paths built from the windir environment variable. The run overloads return silently when the
 * program file does not exist. ejecuta waits for the process to exit and only prints any error.
 */
package gestor.utiles;

import java.io.File;

public class ProgramaExterno {
	
	static void ejecuta(final String programa) {
		try {
			// Get windir environment variable to find Windows directory path
			String windir = Global.pideVariableEntorno("windir");
			String comando = windir + "\\system32\\rundll32 " + windir + "\\system32\\shell32.dll,ShellExec_RunDLL ";

			Process proceso = Runtime.getRuntime().exec(comando + programa);
			proceso.waitFor();
		} catch (InterruptedException interruptedExc) {
			System.err.println(interruptedExc.getMessage());
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/** Ejecuta un programa externo */
	public static void run(String programa,final String... params) {
		File fprog = new File(programa);
		if (fprog.exists()==false) return;
		StringBuilder sb = new StringBuilder(programa);
		for (String param:params) {
			// Each argument is wrapped in double quotes, so run("a.exe", "x", "y z") builds a.exe
			// "x" "y z".
			sb.append(" \"" + param + '\"');
		}

		ProgramaExterno.ejecuta(sb.toString()); 
	}
	
	/** Ejecuta un programa externo */
	public static void run(String programa,String params) {
		File fprog = new File(programa);
		if (fprog.exists()==false) return;
		
		ProgramaExterno.ejecuta(programa + " \"" + params + '\"'); 
	}


	
}
