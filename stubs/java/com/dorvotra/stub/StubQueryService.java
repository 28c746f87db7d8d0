package com.dorvotra.stub;

import com.dorvotra.annotation.DorvotraWebService;
import com.dorvotra.webservice.WebServiceProcesser;
import com.dorvotra.webservice.WebServiceRequestParam;
import com.dorvotra.webservice.WebServiceResponseParam;

import org.springframework.stereotype.Service;

/**
 * Stand-in: the service of the application server that TestVisitURL calls (JSY.BIZC131201).
 * It answers success and hands the request's parameters back.
 */
@Service
@DorvotraWebService("JSY.BIZC131201")
public class StubQueryService implements WebServiceProcesser {

	public WebServiceResponseParam execute(WebServiceRequestParam request) {
		WebServiceResponseParam response = new WebServiceResponseParam();
		response.setValue("ErrorNo", "1");
		response.setValue("ErrorMessage", "");
		response.setValue("parameters", request.get("parameters"));
		response.setFormate("yb");
		return response;
	}
}
