// A report script: logs how many activity statements each user has and how many succeeded.
def statements = testbench.getSearcher("lrsactivities").getAllHits()
statements.groupBy { it.get("userid") }.each { user, rows ->
	log.info("${user}: ${rows.size()} statements, ${rows.count { it.getValue('success') == true }} succeeded")
}
return statements.size()
