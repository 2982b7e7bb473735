/*
 * Writes timestamped lines to xmlloader.log through one static PrintWriter shared by all
 * instances. IniciaLOG opens the file in append mode and must run first; GeraLog adds lines, and
 * FinalizaLOG writes a closing pair of lines and closes the writer.
 */
package xmlloader;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PrintLog {
   private static PrintWriter xmlLog;

   public void IniciaLOG(String PastaDestino) throws IOException
   {
      // Append mode keeps lines from earlier runs; the second println below writes the same
      // timestamp on its own.
      xmlLog = new PrintWriter(new FileWriter(PastaDestino + "/" + "xmlloader.log",true));
      Date cDataHora = GregorianCalendar.getInstance().getTime();
      SimpleDateFormat cFormatDtHr = new SimpleDateFormat( "dd-MM-yyyy'T'HH:mm:ss");
      xmlLog.println(cFormatDtHr.format(cDataHora)+" "+"************ Iniciando Processamento - v.042 ************");
      xmlLog.println(cFormatDtHr.format(cDataHora));
   }

   public void FinalizaLOG(String cParte) throws IOException
   {
      Date cDataHora = GregorianCalendar.getInstance().getTime();
      SimpleDateFormat cFormatDtHr = new SimpleDateFormat( "dd-MM-yyyy'T'HH:mm:ss");
      xmlLog.println(cFormatDtHr.format(cDataHora)+" "+cParte);
      xmlLog.println(cFormatDtHr.format(cDataHora)+" *************** Fim Processamento ***************");
      xmlLog.close();
   }

   /**
    * Static, so it works through any reference once IniciaLOG has run; it always returns null, and
    * the writer has no auto-flush, so lines reach disk when FinalizaLOG closes it.
    */
   public static String GeraLog(String mensagem) throws IOException{

      Date cDataHora = GregorianCalendar.getInstance().getTime();
      SimpleDateFormat cFormatDtHr = new SimpleDateFormat( "dd-MM-yyyy'T'HH:mm:ss");
      xmlLog.println(cFormatDtHr.format(cDataHora)+" "+mensagem);
      return null;
   }
}
