XJet plugin file (stand-in: the simulator only needs its path)
