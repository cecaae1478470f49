/*
 * Starts one peer node from the arguments name, port and root folder, seeds its folder if empty,
 * starts its UI and prints its address; nodes sharing a root share one heads naming folder.
 */
package org.elneno.sync.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NodeProcessMain
{
	public static void main(String[] inArgs) throws Exception
	{
		// Expects at least three arguments, so fewer fail here with an index exception.
		String name = inArgs[0];
		int port = Integer.parseInt(inArgs[1]);
		Path root = Paths.get(inArgs[2]);
		Path naming = Files.createDirectories(root.resolve("heads"));   // shared file-based naming folder
		NodeUi node = new NodeUi(name, root.resolve(name), port, naming);
		SyncUiMain.seedIfEmpty(root.resolve(name), "hello from " + name);
		node.start();
		System.out.println("[peer] " + name + " ready at http://127.0.0.1:" + port + "/  address=" +node.address());
		System.out.flush();
		// Joining the current thread never returns.
		Thread.currentThread().join();                               // keep the jvm alive
	}
}
