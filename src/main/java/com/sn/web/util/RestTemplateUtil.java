/*
 * Builds a RestTemplate on this package's HttpsClientRequestFactory with a 5-minute read timeout
 * and a 5-second connect timeout. It installs one interceptor that sends each request, rewrites a
 * bare "json" Content-Type on the response, and logs timing, request and response details at debug
 * level.
 */
package com.sn.web.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class RestTemplateUtil {

    /**
     * Builds a RestTemplate that logs each request and its response at debug level.
     */
    public static RestTemplate restTemplate() {
        HttpsClientRequestFactory requestFactory = new HttpsClientRequestFactory();

        // 数据读取超时时间，即SocketTimeout。单位：毫秒。为0表示不设超时。
        requestFactory.setReadTimeout(5 * 60 * 1000);
        // 连接超时时间。单位：毫秒。为0表示不设超时。
        requestFactory.setConnectTimeout(5 * 1000);

        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // setInterceptors replaces any interceptors already on the template, so this one is the
        // only interceptor.
        restTemplate.setInterceptors(Collections.singletonList((request, body, execution) -> {
            long start = System.currentTimeMillis();
            // The body is decoded as UTF-8 whatever charset the request declares.
            String requestStr = new String(body, StandardCharsets.UTF_8);
            ClientHttpResponse response = execution.execute(request, body);
            // An 800-char body logs its first 500 chars plus "..."; a body of exactly 500 chars
            // gets no ellipsis.
            String shortReqStr = requestStr.substring(0, Math.min(requestStr.length(), 500))
                    + ((requestStr.length() > 500) ? "..." : "");

            // The duration covers sending the request and the decoding and truncation of the body.
            long cost = System.currentTimeMillis() - start;
            // from contentType:json => content Type:application/json
            String contentType = String.join(",",
                    response.getHeaders().getOrDefault("Content-Type", Collections.emptyList()));
            // Multiple Content-Type values are joined with commas first, so only a single value
            // equal to "json" (any case) matches; an absent header gives "" and is left alone.
            if ("json".equalsIgnoreCase(contentType)) {
                response.getHeaders().put("Content-Type", Collections.singletonList("application/json"));
            }
            StringBuffer sb = new StringBuffer();
            // Each label is padded to 32 chars with dashes, e.g. "RestTemplate=>URI" (17 chars)
            // gets 15 dashes.
            sb.append(String.format("%-32s", "RestTemplate=>Duration").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>URI").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>Method").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>RequestHeaders").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>RequestBody").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>HttpStatus").replace(" ", "-") + ":{}\n");
            sb.append(String.format("%-32s", "RestTemplate=>ResponseHeaders").replace(" ", "-") + ":{}\n");
            log.debug(sb.toString(), cost, request.getURI(), request.getMethod(), request.getHeaders(),
                    shortReqStr, response.getStatusCode(), response.getHeaders());

            // The response body is not read here, so the caller can still consume it.
            return response;
        }));
        log.info("初始化 RestTemplate，bean name :{}", "restTemplate");
        return restTemplate;
    }
}
