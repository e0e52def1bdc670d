/*
 * 라이선스 서버의 대역(stand-in). 진짜 라이선스 서버는 이 저장소 밖에 있으므로, 이 작은 HTTP 서버가
 * CommonUtil.verifyLicenseFromServer 의 요청을 받는다. 어떤 라이선스도 통과시키지 않는다:
 * 검증 요청에는 언제나 301 (라이선스 검증 실패)을 돌려주고, 200 을 주지 않는다.
 * 라이선스 안내 페이지(license_info.php)는 받은 메시지를 보여 주기만 한다.
 *
 * 실행: java stubs/LicenseServer.java [포트, 기본 18080]
 * 프로그램 쪽 설정: -Dgomsbook.license.server=http://127.0.0.1:포트
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/product/license_verify.php", LicenseServer::refuse);
		server.createContext("/product/license_info.php", LicenseServer::info);
		server.start();
		System.out.println("license stand-in on 127.0.0.1:" + port + " (refuses every licence)");
	}

	private static void refuse(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		System.out.println("license stand-in: " + ex.getRequestMethod() + " verify -> 301");
		send(ex, 301, "라이선스 검증 실패입니다.");
	}

	private static void info(HttpExchange ex) throws IOException {
		String msg = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("msg=")) msg = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
		}
		String escaped = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		send(ex, 200, "<html><head><meta charset=\"UTF-8\"><title>License Info</title></head><body><h2>" + escaped + "</h2></body></html>");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
