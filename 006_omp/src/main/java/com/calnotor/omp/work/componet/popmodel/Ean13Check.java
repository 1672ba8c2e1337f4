/*
 * Appends a check digit to a digit string. Even-index digits weigh 1 and odd-index digits weigh 3,
 * and the check digit is 10 minus the sum mod 10, or 0 when that remainder is 0. main prints
 * "1:2500000100000".
 */
package com.calnotor.omp.work.componet.popmodel;

public class Ean13Check {
    public static void main(String[] args) {
        System.out.println("1:" + ean13("250000010000"));
    }

    
    public static String ean13(String code) {
        int sumj = 0;
        int sume = 0;
        int result = 0;
        for(int i = 0; i < code.length()-1; i+=2) {
            sumj += code.charAt(i) - 48;
            sume += code.charAt(i+1) - 48;
        }
        result = sumj + sume * 3;
        result = result % 10;
        if(result == 10 || result == 0) {
            result = 0;
        } else {
            result = 10-result;
        }
        return code+result;
    }
}
