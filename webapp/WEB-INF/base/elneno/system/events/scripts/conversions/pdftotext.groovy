// A conversion script for ScriptTranscoder (preset value script=pdftotext.groovy): writes the text of the input PDF to
// the output path with pdftotext (poppler-utils).
import org.entermediadb.asset.convert.ConvertResult

def output = inStructions.getOutputFile()
new File(output.getAbsolutePath()).getParentFile().mkdirs()
def run = exec.runExec("pdftotext", [inStructions.getInputFile().getAbsolutePath(), output.getAbsolutePath()])
def result = new ConvertResult()
result.setOutput(output)
result.setOk(run.isRunOk())
result.setComplete(run.isRunOk())
if (!run.isRunOk())
{
	result.setError(run.getStandardError())
}
log.info("pdftotext " + inStructions.getAssetSourcePath() + ": " + run.getReturnValue())
return result
