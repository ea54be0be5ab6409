package com.galbelor.engine.utils;

/**
 * Handles password encryption and decryption
 */
public class PasswordEncDec {
	/**
	 * Encrypt a password
	 * @param    password   the password to encrypt
	 * @return   password   the encrypted password
	 */
	public static String encryptPassword(String password) {
		String result = "";
		try {
			// a *** prefix means the password is already encrypted
			if (!password.startsWith("***")) {
				StringEncrypter encrypter = new StringEncrypter("DESede");
				String encryptedString = encrypter.encrypt(password);
				// add **** to use the new encrypter
				result = "****"+encryptedString;
				password = result;
			}
		} catch (Exception e) {
			Log.debug(e);
			password = result;
		}
		return password;
	}
	/**
	 * Decrypt a password
	 * @param    password             the encrypted password
	 * @return   password             the decrypted password
	 */
	public static String decodePassword(String password) {
		String result = "";
		if (password.startsWith("****")) {
			try {
				//the **** prefix means that it was encrypted by the new encrypter
				password = password.substring(4);
				StringEncrypter encrypter = new StringEncrypter("DESede");
				password = encrypter.decrypt(password);
			} catch (Exception e) {
				Log.debug(e);
				Log.log(Log.out, "Failed to decode JAVA encrypted password");
			}
		} else if (password.startsWith("***")) {
			//the *** prefix means that it was encrypted by the legacy encrypter
			password = password.substring(3);
			for (int i=0;i < password.length();i++) {
				String character = password.substring(i,i+1);
				result += codeCharacter(character);
			}
			password = result;
		}
		return password;
	}
	/**
	 * encrypt/decrypt one character
	 * @param    character   the character
	 * @return   character   the encrypted/decrypted character
	 */
	private static String codeCharacter(String character) {
		String code = character;
		// lower case
		if (character.equals("a")) code = "x";
		if (character.equals("b")) code = "o";
		if (character.equals("c")) code = "r";
		if (character.equals("d")) code = "s";
		if (character.equals("e")) code = "v";
		if (character.equals("f")) code = "z";
		if (character.equals("g")) code = "q";
		if (character.equals("h")) code = "t";
		if (character.equals("i")) code = "u";
		if (character.equals("j")) code = "n";
		if (character.equals("k")) code = "p";
		if (character.equals("l")) code = "y";
		if (character.equals("m")) code = "w";
		if (character.equals("n")) code = "j";
		if (character.equals("o")) code = "b";
		if (character.equals("p")) code = "k";
		if (character.equals("q")) code = "g";
		if (character.equals("r")) code = "c";
		if (character.equals("s")) code = "d";
		if (character.equals("t")) code = "h";
		if (character.equals("u")) code = "i";
		if (character.equals("v")) code = "e";
		if (character.equals("w")) code = "m";
		if (character.equals("x")) code = "a";
		if (character.equals("y")) code = "l";
		if (character.equals("z")) code = "f";
		// upper case
		if (character.equals("A")) code = "X";
		if (character.equals("B")) code = "O";
		if (character.equals("C")) code = "R";
		if (character.equals("D")) code = "S";
		if (character.equals("E")) code = "V";
		if (character.equals("F")) code = "Z";
		if (character.equals("G")) code = "Q";
		if (character.equals("H")) code = "T";
		if (character.equals("I")) code = "U";
		if (character.equals("J")) code = "N";
		if (character.equals("K")) code = "P";
		if (character.equals("L")) code = "Y";
		if (character.equals("M")) code = "W";
		if (character.equals("N")) code = "J";
		if (character.equals("O")) code = "B";
		if (character.equals("P")) code = "K";
		if (character.equals("Q")) code = "G";
		if (character.equals("R")) code = "C";
		if (character.equals("S")) code = "D";
		if (character.equals("T")) code = "H";
		if (character.equals("U")) code = "I";
		if (character.equals("V")) code = "E";
		if (character.equals("W")) code = "M";
		if (character.equals("X")) code = "A";
		if (character.equals("Y")) code = "L";
		if (character.equals("Z")) code = "F";
		//numbers
		if (character.equals("1")) code = "7";
		if (character.equals("2")) code = "6";
		if (character.equals("3")) code = "8";
		if (character.equals("4")) code = "0";
		if (character.equals("5")) code = "9";
		if (character.equals("6")) code = "2";
		if (character.equals("7")) code = "1";
		if (character.equals("8")) code = "3";
		if (character.equals("9")) code = "5";
		if (character.equals("0")) code = "4";

		return code;
	}
}
