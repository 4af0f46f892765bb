/* Runs in the Craigslist page after "var craigsAd = {...};" and reports each step
   to the app through window.droid.clResult(JSON of the app's craigslistresponse).
   A javascript: URL loses its line breaks: the script must work on one line. */
(function () {
	function report(page, status, extra) {
		var res = {page: page, status: status, showpage: false, adnum: "", message: "", html: "", duration: 0};
		for (var k in extra) res[k] = extra[k];
		window.droid.clResult(JSON.stringify(res));
	}
	function field(name) {
		return document.querySelector("[name='" + name + "']");
	}
	function choose(value) {
		var box = document.querySelector("input[value='" + value + "']");
		if (!box) return false;
		box.checked = true;
		box.form.submit();
		return true;
	}
	var path = location.pathname, html = document.body ? document.body.innerHTML : "";
	try {
		if (craigsAd.cmd == "checklogin") {
			var loggedIn = html.indexOf("logout") >= 0 || html.indexOf("log out") >= 0;
			report("login", "OK", {message: loggedIn ? "true" : "false", showpage: !loggedIn});
		} else if (craigsAd.cmd == "delete") {
			var del = document.querySelector("input[value='Delete this Posting'], button[value='delete']");
			if (del) {
				report("delete", "PROCESSING", {});
				del.click();
			} else {
				report("delete", html.indexOf("deleted") >= 0 ? "OK" : "ERROR",
					{message: html.indexOf("deleted") >= 0 ? "Deleted" : "The posting could not be deleted"});
			}
		} else if (craigsAd.cmd == "post") {
			if (field("PostingTitle")) {
				field("PostingTitle").value = craigsAd.liner;
				if (field("Ask")) field("Ask").value = craigsAd.price;
				if (field("FromEMail")) field("FromEMail").value = craigsAd.email;
				if (field("PostingBody")) field("PostingBody").value = craigsAd.moreinfo.replace(/<[^>]*>/g, "");
				report("edit", "OK", {});
				field("PostingTitle").form.submit();
			} else if (html.indexOf("will expire") >= 0 && document.forms.length > 0) {
				var days = html.match(/expire from the site in (\d+) days/);
				report("preview", "OK", {duration: days ? parseInt(days[1], 10) : 0});
				document.forms[0].submit();
			} else if (path.indexOf("/manage/") >= 0 || html.indexOf("Thanks for posting") >= 0) {
				var num = (location.href + html).match(/(\d{8,})/);
				report("manage", num ? "OK" : "ERROR", {adnum: num ? num[1] : "",
					message: num ? "Your ad is posted on Craigslist" : "Craigslist did not give an ad number"});
			} else if (html.indexOf("captcha") >= 0) {
				report("captcha", "OK", {showpage: true});
			} else if (choose(craigsAd.cltype)) {
				report("type", "OK", {});
			} else if (choose(String(craigsAd.clcat))) {
				report("cat", "OK", {});
			} else if (choose(String(craigsAd.area))) {
				report("area", "OK", {});
			} else if (choose(craigsAd.subarea || "1")) {
				report("subarea", "OK", {});
			} else {
				report("redirect", "UNKNOWN", {showpage: true});
			}
		}
	} catch (e) {
		report("error", "ERROR", {message: "Craigslist page not understood: " + e});
	}
})();
