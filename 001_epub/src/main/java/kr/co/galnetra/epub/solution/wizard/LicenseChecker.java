/*
 * Offers two static checks on license tokens in JWT form. The first reads a token from a fixed
 * file path and accepts it while its expiration lies in the future. The second verifies a given
 * token's signature against the class key, checks its expiration, and requires its uuid claim to
 * match this machine's device id, ignoring case. JwtException, plus IOException for the file
 * check, is caught, printed and turned into false.
 */
package kr.co.galnetra.epub.solution.wizard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.util.Date;

import kr.co.galnetra.epub.solution.utils.CommonUtil;

public class LicenseChecker {
		
	private static final String LIC_FILE_PATH = "C:/Program Files/Gomsbook/gomsbook.lic";
	// 실행 시마다 새로 생성되는 서명 키
	private static final Key key = Keys.secretKeyFor(SignatureAlgorithm.HS256);

	// C:/Program Files/Gomsbook/gomsbook.lic 유효성 검사
	public static boolean isLicenseValid() {
        try {
            String jwt = new String(Files.readAllBytes(Paths.get(LIC_FILE_PATH)));
            Claims claims = Jwts.parserBuilder()
                    .build()
                    .parseClaimsJws(jwt)
                    .getBody();

            Date expiration = claims.getExpiration();
            // A token without an exp claim is rejected rather than treated as never expiring.
            if (expiration == null) return false;

            return expiration.after(new Date());
        } catch (IOException | JwtException e) {
            e.printStackTrace();
            return false;
        }
    }
	
	public static boolean isLicenseValidForThisMachine(String jwt) {
        try {
        	Jws<Claims> jwsClaims = Jwts.parserBuilder()
                    .setSigningKey(key)
                    .build()
                    .parseClaimsJws(jwt);

            Claims claims = jwsClaims.getBody();
            
            // 1. 만료일 검증
            Date expiration = claims.getExpiration();
            // An expiration equal to the current millisecond still passes, because before is
            // strict.
            if (expiration == null || expiration.before(new Date())) {
                return false;
            }
            // 2. uuid 검증
            String jwtUuid = claims.get("uuid", String.class);
            String systemUuid = CommonUtil.getDeviceId();
            
            // A null device id or a missing uuid claim both make this false, as equalsIgnoreCase
            // returns false for a null argument.
            if (systemUuid != null && systemUuid.equalsIgnoreCase(jwtUuid)) {
                return true;
            } else {
            	return false;
            }
            
        } catch (JwtException e) {
            e.printStackTrace();
            return false;
        }
		
	}

}
