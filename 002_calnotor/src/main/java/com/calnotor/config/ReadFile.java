/*
 * Standalone check that prints which of two ways, if any, finds an existing file for one fixed
 * file-URL string.
 */
package com.calnotor.config;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

public class ReadFile {
	public static void main(String args[]) {
		String path="file:///d:/examplecorp/work.txt";
		// File takes the whole string, scheme included, as a literal path name.
		File fp=new File(path);
		if(fp.exists()) {
			try {
				FileInputStream in =new FileInputStream(fp);
				System.out.println("AAAAAAAAAAAA");
			
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			
		}else {
			// the plain path did not resolve, so try it as a file URL
			try {
				URL fps = new URL(path);
				File f = new File(fps.toURI());
				if(f.exists()) {
					System.out.println("CCCCCCCC");
				}else {
					System.out.println("BDDDDDDDDDDDD");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// Printed after the URL attempt, whatever its outcome.
			System.out.println("NO");
	
	}
	}
}
