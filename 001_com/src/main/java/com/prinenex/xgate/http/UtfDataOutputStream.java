package com.prinenex.xgate.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

  public class UtfDataOutputStream extends DataOutputStream{
    
    public UtfDataOutputStream( OutputStream out ){ super(out);}
    
    /** Write a character using UTF-8 to the socket.
     */
    public void writeUtf( char chh) throws IOException{
     	// For example, 0xE9 becomes C3 A9 and 0x20AC becomes E2 82 AC; each surrogate half is
     	// written as its own three-byte sequence.
     	int ch = (int)chh;
         if( ch <= 0x7f ){
            write(ch);
         } else if( ch <= 0x7ff ){
            write( 0xc0 | ch >> 6);
            write( 0x80 | 0x3f & ch);
            
         } else{ // ch <= 0xffff always

            write( 0xe0 | ch >> 12);
            write( 0x80 | 0x3f & (ch >> 6));
            write( 0x80 | 0x3f & ch);
           
         }
    }
    /** Write a UTF string to the socket.
     */
    public void writeUtf( String str) throws IOException{
        // Unlike DataOutputStream.writeUTF, no length prefix is written; a null str throws
        // NullPointerException.
        for( int i = 0; i < str.length(); i++){
            writeUtf( str.charAt(i));
        }
    }
    
}
